/*
 * Holds one consolidated trade's fields as text. Each starts empty, so an unfilled field shows
 * blank rather than null.
 */
package app.model;

/**
 * One row of the consolidated trade log: id;scrip;type;rate;quantity;amount.
 */
public class ConsolidateTrade {
	public String id = "";
	public String scrip = "";
	public String type = "";
	public String rate = "";
	public String quantity = "";
	public String amount = "";
}
