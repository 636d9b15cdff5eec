/*
 * Binds open-position records to rows through CollateralAdapter.showRow, which inflates
 * R.layout.row_open_position and fills its key label and twelve value cells. setRecords replaces
 * the records with one change notification.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.OpenPositionRecord;

import com.rensatra.azee.R;

/**
 * The open-position tab's rows: the key, then value1 to value12 in that order.
 */
public class OpenPositionAdapter extends ArrayAdapter<OpenPositionRecord> {

	public OpenPositionAdapter(Context context) {
		super(context, 0);
	}

	public void setRecords(ArrayList<OpenPositionRecord> records) {
		setNotifyOnChange(false);
		clear();
		addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OpenPositionRecord r = getItem(position);
		// The twelve values are passed in order, so value1 lands in R.id.value1 and so on.
		// showRow's id table has exactly twelve entries, so this is the widest row it can fill.
		return CollateralAdapter.showRow(getContext(), convertView, parent, R.layout.row_open_position, r.key,
				r.value1, r.value2, r.value3, r.value4, r.value5, r.value6, r.value7, r.value8, r.value9, r.value10,
				r.value11, r.value12);
	}
}
