/*
 * Mutable holder for one log entry made of time, type and message strings; getSummary joins time
 * and message, and toString adds the type.
 */
package app.model;

public class LogEntry {

	private String time;
	private String type;
	private String message;

	public String getSummary() {
		// A null time or message appears as "null" in the text.
		return getTime() + ":"+getMessage();
	}
	
	public void setMessage(String msg) {
		this.message = msg;
	}

	public String getMessage() {
		return message;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTime() {
		return time;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Type = " + getType() + ", Time = " + getTime() + ", Message  = "
				+ getMessage();
	}
}
