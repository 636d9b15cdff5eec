/*
 * Shows consolidated trades in the shared two-line log row and uses only its first line. setItems
 * replaces every trade with a single change notification, and getView fills the five main cells
 * from each trade; the id field is never shown.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.ConsolidateTrade;

/**
 * The consolidated trade log's rows: scrip, type, rate, quantity and amount.
 */
public class ConsolidateTradeAdapter extends ArrayAdapter<ConsolidateTrade> {

	public ConsolidateTradeAdapter(Context context) {
		super(context, 0);
	}

	public void setItems(ArrayList<ConsolidateTrade> trades) {
		setNotifyOnChange(false);
		clear();
		addAll(trades);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordAdapter.LogRow row = RecordAdapter.LogRow.of(getContext(), convertView, parent);
		ConsolidateTrade trade = getItem(position);
		// The type goes into the status cell, so a type starting with B is green and any other is
		// red.
		row.showMain(trade.scrip, trade.type, trade.rate, trade.quantity, trade.amount);
		// Hiding the second line leaves only the five main cells.
		row.moreLine.setVisibility(View.GONE);
		return row.view;
	}
}
