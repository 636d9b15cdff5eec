/*
 * Holds one index's display strings: name, formatted value, signed change and volume.
 * IndicesActivity builds each quote in parseIndices and reads it back in showIndices through the
 * getters, which return the strings exactly as given.
 */
package app.model;

/**
 * One index of the ExStatsFeed answer, as HomeActivity and OrderActivity parse it.
 */
public class IndexQuote {

	private String indexName = "";
	private String indexValue = "";
	private String change = "";
	private String marketVolume = "";

	/**
	 * Leaves every field as the empty string, so the getters of an unfilled quote return "" and
	 * never null.
	 */
	public IndexQuote() {
	}

	/**
	 * The feed's fields 3 to 6 and the turnover are handed in as well, but no screen shows them,
	 * so they are not kept.
	 *
	 * @param value
	 *            the index value, already formatted as "##,##0.00"
	 * @param change
	 *            the change, a leading '-' when the index fell
	 * @param marketVolume
	 *            the volume in millions, e.g. "123.46m"
	 */
	public IndexQuote(String indexName, String value, String change, String field3, String field4,
			String field5, String field6, String marketVolume, String turnover) {
		this.indexName = indexName;
		this.indexValue = value;
		this.change = change;
		this.marketVolume = marketVolume;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getIndexValue() {
		return indexValue;
	}

	public String getChange() {
		return change;
	}

	public String getMarketVolume() {
		return marketVolume;
	}
}
