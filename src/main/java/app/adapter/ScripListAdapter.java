/*
 * Shows the watch list. Each item is a "SYMBOL:MARKET" key, and each row shows the tick stored
 * under that key in AppState.tickDB at bind time. updateScrips copies the keys and swaps them in
 * on the UI thread. getView inflates R.layout.row_scrip once per row and caches its cells, then
 * fills either zeros, when no tick has arrived, or the formatted quote. show and color apply each
 * cell's change colour from the tick's status fields.
 */
package app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.model.TickRecord;
import app.view.FourCellHolder;
import app.view.QuoteRowHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.ChangeState;

/**
 * The Home watch list: one row per "SYMBOL:MARKET" entry of the user's scrips, in the same order,
 * showing the latest tick of AppState.tickDB. The TickRecord getters are read as OrderActivity's
 * quote panel reads them: getLow is the last price, getHigh the change, getOpen and getClose the
 * buy and sell prices, getVolume and getTradeCount the buy and sell volumes. The row's buttons
 * call the activity's onOrderClick and onCrossClick (android:onClick in R.layout.row_scrip).
 */
public class ScripListAdapter extends ArrayAdapter<String> {

	private final Activity activity;

	public ScripListAdapter(Activity activity) {
		super(activity, 0);
		this.activity = activity;
	}

	/**
	 * Shows a copy of the given list. It may be called from any thread; the rows change on the
	 * UI thread.
	 */
	public void updateScrips(List<String> scrips) {
		// Copied on the caller's thread, so changes the caller makes to its list after this call
		// do not reach the posted update.
		final ArrayList<String> copy = new ArrayList<String>(scrips);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, where the list's contents are changed. Auto-notify is
				// off, so clear and addAll end in a single notification.
				setNotifyOnChange(false);
				clear();
				addAll(copy);
				notifyDataSetChanged();
			}
		});
	}

	private static class RowHolder {
		QuoteRowHolder quote = new QuoteRowHolder();
		FourCellHolder depth = new FourCellHolder();
		TextView nameView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if (convertView == null) {
			// The activity's inflater gives the row this activity as its context, which is where
			// the android:onClick handlers of the row's buttons are looked up.
			convertView = activity.getLayoutInflater().inflate(R.layout.row_scrip, parent, false);
			holder = new RowHolder();
			holder.quote.symbolView = convertView.findViewById(R.id.rowSymbol);
			holder.quote.priceView = convertView.findViewById(R.id.rowPrice);
			holder.quote.changeView = convertView.findViewById(R.id.rowChange);
			holder.quote.volumeView = convertView.findViewById(R.id.rowVolume);
			holder.nameView = convertView.findViewById(R.id.rowName);
			holder.depth.firstView = convertView.findViewById(R.id.rowBuyVolume);
			holder.depth.secondView = convertView.findViewById(R.id.rowBuy);
			holder.depth.thirdView = convertView.findViewById(R.id.rowSell);
			holder.depth.fourthView = convertView.findViewById(R.id.rowSellVolume);
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}

		String key = getItem(position);
		// A limit of -1 keeps a trailing empty field: "ABC:REG" gives ["ABC","REG"] and "ABC:"
		// gives ["ABC",""]. "ABC" gives only ["ABC"], which the no-tick branch handles with an
		// empty market name.
		String[] parts = key.split(":", -1);
		String symbol = parts[0];
		TickRecord tick = AppState.tickDB.get(key);
		holder.quote.symbolView.setText(symbol);

		if (tick == null) {
			// No tick yet: the key's symbol and market, and zeros
			holder.nameView.setText(parts.length > 1 ? parts[1] : "");
			holder.quote.priceView.setText("0.00");
			holder.quote.changeView.setText("0.00");
			holder.quote.changeView.setTextColor(color(R.color.white));
			holder.quote.volumeView.setText("0");
			holder.depth.firstView.setText("0");
			holder.depth.secondView.setText("0");
			holder.depth.thirdView.setText("0");
			holder.depth.fourthView.setText("0");
			return convertView;
		}

		// Symbols in AppState.pmexSymbols use the PMEX price format; all others use the shared
		// priceFormat.
		DecimalFormat priceFormat = AppState.pmexSymbols.contains(symbol) ? AppState.getPmexPriceFormat()
				: AppState.priceFormat;
		holder.nameView.setText(tick.getTime() + "  " + tick.getSymbol());
		holder.quote.priceView.setText(priceFormat.format(tick.getLow()));
		// A fall shows without its minus, in pink
		holder.quote.changeView.setText(priceFormat.format(tick.getHigh()).replace("-", ""));
		// Example: a change of -1.25 shows as "1.25" in pink, and +0.50 shows as "0.50" in green.
		// A zero change is not below zero, so it is green.
		holder.quote.changeView.setTextColor(color(tick.getHigh() < 0 ? R.color.pink : R.color.green));
		holder.quote.volumeView.setText(AppState.volumeFormat.format(tick.getCumulativeVolume()));

		// Each depth cell is coloured by its own status field: lowStatus for the buy volume,
		// openStatus for the buy price, highStatus for the sell price and closeStatus for the sell
		// volume. Buy cells default to light blue and sell cells to indigo.
		show(holder.depth.firstView, AppState.volumeFormat.format(tick.getVolume()), tick.lowStatus, R.color.light_blue);
		show(holder.depth.secondView, priceFormat.format(tick.getOpen()), tick.openStatus, R.color.light_blue);
		show(holder.depth.thirdView, priceFormat.format(tick.getClose()), tick.highStatus, R.color.indigo);
		show(holder.depth.fourthView, AppState.volumeFormat.format(tick.getTradeCount()), tick.closeStatus, R.color.indigo);
		return convertView;
	}

	/**
	 * A value that rose since the last tick is green, one that fell is yellow.
	 */
	private void show(TextView view, String text, ChangeState state, int unchangedColor) {
		view.setText(text);
		// Any other state, including null, gives the cell its unchanged colour.
		if (state == ChangeState.HIGH)
			view.setTextColor(color(R.color.green));
		else if (state == ChangeState.LOW)
			view.setTextColor(color(R.color.yellow));
		else
			view.setTextColor(color(unchangedColor));
	}

	private int color(int id) {
		return activity.getResources().getColor(id);
	}
}
