/*
 * Holds one open-position row as display strings. The fields start null, and OpenPositionAdapter
 * passes value1 to value12 in order.
 */
package app.model;

/**
 * One row of the open-position list: the key and twelve formatted values, in the order they are
 * shown.
 */
public class OpenPositionRecord {
	public String key;
	public String value1, value2, value3, value4, value5, value6, value7, value8, value9, value10, value11, value12;
}
