/*
 * Binds collateral records to list rows, and holds the row binder that both exposure tabs use.
 * setRecords swaps in a new list, and getView hands each record's key and its eleven values to
 * showRow. showRow inflates a row once, caches its cells in an ExposureRow tag and fills them by
 * position in VALUE_IDS.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.CollateralRecord;
import app.view.LabelHolder;
import app.view.ValueHolder;

import com.rensatra.azee.R;

/**
 * The collateral tab's rows: the key, then value1 to value11.
 */
public class CollateralAdapter extends ArrayAdapter<CollateralRecord> {

	public CollateralAdapter(Context context) {
		super(context, 0);
	}

	public void setRecords(ArrayList<CollateralRecord> records) {
		// Auto-notify is turned off for clear and addAll, so the list hears of the change once, at
		// notifyDataSetChanged, and not after each call.
		setNotifyOnChange(false);
		clear();
		addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CollateralRecord r = getItem(position);
		return showRow(getContext(), convertView, parent, R.layout.row_collateral, r.key, r.value1, r.value2,
				r.value3, r.value4, r.value5, r.value6, r.value7, r.value8, r.value9, r.value10, r.value11);
	}

	/**
	 * Cell ids by value position: value i goes to VALUE_IDS[i]. Twelve entries cover the
	 * open-position row, the widest caller, and the collateral row uses the first eleven.
	 */
	private static final int[] VALUE_IDS = { R.id.value1, R.id.value2, R.id.value3, R.id.value4, R.id.value5,
			R.id.value6, R.id.value7, R.id.value8, R.id.value9, R.id.value10, R.id.value11, R.id.value12 };

	private static class ExposureRow {
		LabelHolder key = new LabelHolder();
		ValueHolder[] values;
	}

	/**
	 * Binds a row of the exposure tabs: the layout holds the key label and one cell per value,
	 * R.id.value1 onwards. OpenPositionAdapter shares it.
	 */
	static View showRow(Context context, View convertView, ViewGroup parent, int layout, String key,
			String... values) {
		ExposureRow row;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
			row = new ExposureRow();
			row.key.labelView = convertView.findViewById(R.id.recordKey);
			// Sized to the values passed at the first bind. A recycled view's holder is reused as
			// it is, and it matches because each adapter always passes the same number of values.
			row.values = new ValueHolder[values.length];
			for (int i = 0; i < values.length; i++) {
				row.values[i] = new ValueHolder();
				row.values[i].valueView = convertView.findViewById(VALUE_IDS[i]);
			}
			convertView.setTag(row);
		} else {
			row = (ExposureRow) convertView.getTag();
		}
		row.key.labelView.setText(key);
		for (int i = 0; i < values.length; i++)
			row.values[i].valueView.setText(values[i]);
		return convertView;
	}
}
