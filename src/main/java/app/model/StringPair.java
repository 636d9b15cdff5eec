package app.model;

public class StringPair {
	String first, second;

	public StringPair() {
	}

	public StringPair(String first, String second) {
		super();
		this.first = first;
		this.second = second;
	}

	/**
	 * returns the field second
	 */
	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
	
	/**
	 * returns the field first
	 */
	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}
	
	/**
	 * Prints the field first before the field second, so the output equals getFirst() + " , " +
	 * getSecond().
	 */
	@Override
	public String toString() {
		return first + " , " + second;
	}

}
