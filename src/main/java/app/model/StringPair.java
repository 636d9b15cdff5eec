package app.model;

public class StringPair {
	String second, first;

	public StringPair() {
	}

	public StringPair(String second, String first) {
		super();
		this.second = second;
		this.first = first;
	}

	/**
	 * returns the field first
	 */
	public String getSecond() {
		return first;
	}

	public void setSecond(String second) {
		this.first = second;
	}
	
	/**
	 * returns the field second
	 */
	public String getFirst() {
		return second;
	}

	public void setFirst(String first) {
		this.second = first;
	}
	
	/**
	 * Prints the field second before the field first, so the output equals getFirst() + " , " +
	 * getSecond().
	 */
	@Override
	public String toString() {
		return second + " , " + first;
	}

}
