/*
 * Holds one trade-log row as display strings, each starting empty. TradeLogAdapter shows all ten,
 * and the trade type colours the status cell.
 */
package app.model;

/**
 * One row of the trade log (logname trade). TradeLogActivity fills the fields in the order of the
 * row's ';' fields: scrip, three text columns, the trade type (Buy/Sell), two decimal columns and
 * three count columns.
 */
public class TradeRecord {
	public String scrip = "";
	public String secondColumn = "";
	public String thirdColumn = "";
	public String fourthColumn = "";
	public String tradeType = "";
	public String sixthColumn = "";
	public String seventhColumn = "";
	public String eighthColumn = "";
	public String ninthColumn = "";
	public String tenthColumn = "";
}
