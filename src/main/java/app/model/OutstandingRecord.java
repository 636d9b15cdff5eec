/*
 * Holds one row of either outstanding log as display strings. RecordAdapter tests only account to
 * choose the row's form, so a consolidated row must set it and an outstanding order must leave it
 * null.
 */
package app.model;

/**
 * One row of an outstanding-order log. The outstanding log fills scripName, orderNumber,
 * thirdValue, fourthValue, side, amount, quantity and eighthValue; the consolidated outstanding
 * log fills account, scrip, type, price, quantity and value. The fields the other log does not
 * fill stay null, so a non-null account marks a consolidated row.
 */
public class OutstandingRecord {
	public String scripName;
	public String orderNumber;
	public String thirdValue;
	public String fourthValue;
	public String side;
	public String amount;
	public String quantity;
	public String eighthValue;

	public String account;
	public String scrip;
	public String type;
	public String price;
	public String value;
}
