/*
 * Mutable value object for one market tick of a symbol: open, high, low, close, change, average
 * and spread prices, trade and volume counts, bid and ask, and text fields. Strings start empty
 * and numbers at zero, and five public ChangeState flags start UNCHANGED for callers to set.
 * Market, status, label, note, buy volume, bid and ask have setters but are read back only through
 * toString.
 */
package app.model;

import com.rensatra.tick.Util.ChangeState;

public class TickRecord {

	/**
	 * Public fields with no accessors, read and written directly; toString leaves them out.
	 */
	public ChangeState openStatus = ChangeState.UNCHANGED;
	public ChangeState highStatus = ChangeState.UNCHANGED;
	public ChangeState lowStatus = ChangeState.UNCHANGED;
	public ChangeState closeStatus = ChangeState.UNCHANGED;
	public ChangeState volumeStatus = ChangeState.UNCHANGED;

	/**
	 * Empty-string defaults keep toString and getTimeText from printing "null" for fields never
	 * set.
	 */
	String symbol = "", date = "", time = "";
	long volume = 0;
	double open = 0;
	long tradeCount = 0;
	double close = 0;
	String note = "";
	String market = "";
	double high = 0;
	String label = "";
	double low = 0;

	String status = "";
	double change = 0;
	double average = 0;
	double spread = 0;
	long buyVolume = 0;
	long sellVolume = 0;
	long cumulativeVolume = 0;
	double bid = 0;
	double ask = 0;

	public double getChange() {
		return change;
	}

	public void setChange(double change) {
		this.change = change;
	}

	public void setVolume(long volume) {
		this.volume = volume;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public double getOpen() {
		return open;
	}

	public void setOpen(double open) {
		this.open = open;
	}

	public void setCumulativeVolume(long cum) {
		this.cumulativeVolume = cum;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getVolume() {
		return volume;
	}

	public void setHigh(double high) {

		this.high = high;
	}

	public void setTradeCount(long n) {
		this.tradeCount = n;
	}

	public void setLabel(String label) {
		this.label = label;

	}

	public double getHigh() {
		return high;
	}

	public void setBid(double price) {
		this.bid = price;
	}

	public void setBuyVolume(long n) {
		this.buyVolume = n;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getAverage() {
		return average;
	}

	public void setAverage(double average) {
		this.average = average;
	}

	public void setSellVolume(long n) {
		this.sellVolume = n;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Joins date and time with a colon; with neither set it returns ":".
	 */
	public String getTimeText() {
		return this.getDate() + ":" + this.getTime();
	}

	public void setLow(double low) {
		this.low = low;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public double getLow() {
		return low;
	}

	public void setSpread(double spread) {
		this.spread = spread;
	}

	public void setNote(String note) {
		this.note = note;

	}

	public long getCumulativeVolume() {
		return cumulativeVolume;
	}

	public void setAsk(double ask) {
		this.ask = ask;
	}

	public double getSpread() {
		return spread;
	}

	public void setClose(double close) {

		this.close = close;
	}

	public String getTime() {
		return time;
	}

	public String getDate() {
		return date;
	}

	public String getSymbol() {
		return symbol;
	}

	public double getClose() {
		return close;
	}

	public long getTradeCount() {
		return tradeCount;
	}

	public long getSellVolume() {
		return sellVolume;
	}

	@Override
	public String toString() {
		// All 21 value fields in declaration order, each pair joined by " , "; doubles print in
		// Double.toString form, so an unset price appears as "0.0" and an unset volume as "0".
		return symbol + " , " + date + " , " + time + " , " + volume + " , "
				+ open + " , " + tradeCount + " , " + close + " , " + note
				+ " , " + market + " , " + high + " , " + label + " , " + low
				+ " , " + status + " , " + change + " , " + average + " , "
				+ spread + " , " + buyVolume + " , " + sellVolume + " , "
				+ cumulativeVolume + " , " + bid + " , " + ask;
	}
}
