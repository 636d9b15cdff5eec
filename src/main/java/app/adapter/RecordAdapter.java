/*
 * Binds outstanding records to the two-line log row, and defines LogRow, the cached cells of that
 * row, which the trade and consolidated adapters also use. getView asks LogRow.of for a new or
 * recycled row. It then picks the row's form by whether account is set: a consolidated record
 * fills only the first line, and an outstanding order fills both lines and becomes tappable.
 * showMain colours the status cell by side, and showMore reveals and fills the second line.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.OutstandingRecord;
import app.view.FourCellHolder;
import app.view.StatusRowHolder;

import com.rensatra.azee.R;
import com.rensatra.tick.Order.CancelActivity;

/**
 * The rows of the outstanding log and of the consolidated outstanding log. A consolidated row
 * (account set) shows scrip, type, price, quantity and value. An outstanding order shows its
 * eight columns, and a tap on it opens CancelActivity for its order number, the second column.
 */
public class RecordAdapter extends ArrayAdapter<OutstandingRecord> {

	public RecordAdapter(Context context) {
		super(context, 0);
	}

	public void setRecords(ArrayList<OutstandingRecord> records) {
		setNotifyOnChange(false);
		clear();
		addAll(records);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogRow row = LogRow.of(getContext(), convertView, parent);
		OutstandingRecord record = getItem(position);
		// A non-null account marks a consolidated record; its five fields fill the first line, and
		// the second line is hidden.
		if (record.account != null) {
			row.showMain(record.scrip, record.type, record.price, record.quantity, record.value);
			row.moreLine.setVisibility(View.GONE);
			return row.view;
		}

		// An order shows scrip name, side, amount, quantity and the eighth value on the first
		// line. The order number and the third and fourth values go below, with the fourth cell
		// left blank.
		row.showMain(record.scripName, record.side, record.amount, record.quantity, record.eighthValue);
		row.showMore(record.orderNumber, record.thirdValue, record.fourthValue, "");
		// Captured in a final local so that the anonymous click listener can still read it after
		// getView returns.
		final String orderNumber = record.orderNumber;
		row.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CancelActivity.class);
				intent.putExtra("OrderNumber", orderNumber);
				// The logs also build this adapter with the application context
				if (!(getContext() instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
		return row.view;
	}

	/**
	 * The cells of R.layout.row_log, which the log adapters share: a first line of five cells and
	 * a second line of up to five more.
	 */
	static class LogRow {
		View view;
		View moreLine;
		final StatusRowHolder main = new StatusRowHolder();
		final FourCellHolder more = new FourCellHolder();
		TextView fifthView;

		static LogRow of(Context context, View convertView, ViewGroup parent) {
			if (convertView != null)
				return (LogRow) convertView.getTag();
			LogRow row = new LogRow();
			// Inflated against the parent without attaching it, so the list supplies the layout
			// params.
			row.view = LayoutInflater.from(context).inflate(R.layout.row_log, parent, false);
			row.main.nameView = row.view.findViewById(R.id.logName);
			row.main.statusView = row.view.findViewById(R.id.logStatus);
			row.main.detailView = row.view.findViewById(R.id.logDetail);
			row.main.extraView = row.view.findViewById(R.id.logExtra);
			row.main.valueView = row.view.findViewById(R.id.logValue);
			row.moreLine = row.view.findViewById(R.id.logMore);
			row.more.firstView = row.view.findViewById(R.id.logFirst);
			row.more.secondView = row.view.findViewById(R.id.logSecond);
			row.more.thirdView = row.view.findViewById(R.id.logThird);
			row.more.fourthView = row.view.findViewById(R.id.logFourth);
			row.fifthView = row.view.findViewById(R.id.logFifth);
			// The tag lets the next call for a recycled view return this same LogRow instead of
			// looking up the cells again.
			row.view.setTag(row);
			return row;
		}

		/**
		 * The status is the Buy/Sell side: green for a buy, red for a sell.
		 */
		void showMain(String name, String status, String detail, String extra, String value) {
			main.nameView.setText(name);
			main.statusView.setText(status);
			// Example: "Buy" and " b " become BUY and B and show green; "Sell", an empty string or
			// null show red.
			boolean buy = status != null && status.trim().toUpperCase().startsWith("B");
			main.statusView.setTextColor(view.getResources().getColor(buy ? R.color.green : R.color.red));
			main.detailView.setText(detail);
			main.extraView.setText(extra);
			main.valueView.setText(value);
		}

		void showMore(String first, String second, String third, String fourth) {
			// Made visible on each call, because a consolidated row bound earlier to the same view
			// may have hidden it.
			moreLine.setVisibility(View.VISIBLE);
			more.firstView.setText(first);
			more.secondView.setText(second);
			more.thirdView.setText(third);
			more.fourthView.setText(fourth);
		}
	}
}
