/*
 * Shows trade records in the shared two-line log row, filling both lines and the fifth cell of the
 * second. setRecords swaps in all the records with one change notification.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.TradeRecord;

/**
 * The trade log's rows: scrip, trade type and the sixth to eighth columns on the first line, the
 * other columns on the second.
 */
public class TradeLogAdapter extends ArrayAdapter<TradeRecord> {

	public TradeLogAdapter(Context context) {
		super(context, 0);
	}

	public void setRecords(ArrayList<TradeRecord> records) {
		setNotifyOnChange(false);
		clear();
		addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordAdapter.LogRow row = RecordAdapter.LogRow.of(getContext(), convertView, parent);
		TradeRecord record = getItem(position);
		// Note the order: the sixth column goes to the detail cell, the eighth to the extra cell
		// and the seventh to the value cell. The trade type sets the status colour.
		row.showMain(record.scrip, record.tradeType, record.sixthColumn, record.eighthColumn, record.seventhColumn);
		row.showMore(record.secondColumn, record.thirdColumn, record.fourthColumn, record.ninthColumn);
		row.fifthView.setVisibility(View.VISIBLE);
		row.fifthView.setText(record.tenthColumn);
		return row.view;
	}
}
