/*
 * Plain holder of one collateral row's display strings. The fields start null, and
 * CollateralAdapter passes them in field order.
 */
package app.model;

/**
 * One row of the collateral list: the key, three amounts (value1 to value3) and eight rates
 * (value4 to value11), already formatted.
 */
public class CollateralRecord {
	public String key;
	public String value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11;
}
