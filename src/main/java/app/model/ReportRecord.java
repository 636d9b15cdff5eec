package app.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportRecord {
	/**
	 * Each record keeps its own formatter pair. SimpleDateFormat keeps mutable state while parsing
	 * and formatting, so one instance should not be used from several threads at once.
	 */
	SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy");

	private String symbol = "";
	// symbol name
	private String name = "";
	private String category = "";
	// report type
	private String type = "";
	private String remark = "";
	//record date in yyyy-MM-dd
	private String rawDate = "";


	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * @return the record date as dd-MM-yyyy, or an empty string if it cannot
	 *         be parsed
	 */
	public String getFormattedDate() {
		// Stays empty when parsing fails, so callers get "" rather than null.
		String dateString = "";
		// The year and day swap places and the month stays in the middle. Text after a complete
		// date is ignored because parse stops where the pattern ends.
		try {
			// Parse to yyyy-MM-dd
			Date date = isoDateFormat.parse(rawDate);
			// Format to dd-MM-yyyy
			dateString = displayDateFormat.format(date);

		} catch (Exception e) {
			// The default empty rawDate lands here. Since toString calls this method, every
			// toString on such a record prints a stack trace.
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * @param date
	 *            in yyyy-MM-dd format
	 */
	public void setRawDate(String date) {
		this.rawDate = date;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getType() {
		return type;
	}

	public void setType(String reportType) {
		this.type = reportType;
	}

	public String getName() {
		return name;
	}

	public void setName(String symbolName) {
		this.name = symbolName;
	}

	@Override
	public String toString() {

		//symbol, name, category, type, remark, date
		return getSymbol() + " " + getName() + " " + getCategory() + " " + getType() + " " + getRemark() + " " + getFormattedDate();

	}

}
