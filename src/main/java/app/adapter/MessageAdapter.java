/*
 * Shows log entries in the message window, one row each. setItems replaces the list with a single
 * change notification. getView inflates R.layout.row_message on first use, caches its three text
 * cells in a StatusRowHolder tag, and refills them from the entry at each bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import app.model.LogEntry;
import app.view.StatusRowHolder;

import com.rensatra.azee.R;

/**
 * The message window's list: time, type and text of each message.
 */
public class MessageAdapter extends ArrayAdapter<LogEntry> {

	public MessageAdapter(Context context) {
		super(context, 0);
	}

	public void setItems(ArrayList<LogEntry> messages) {
		setNotifyOnChange(false);
		clear();
		addAll(messages);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StatusRowHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_message, parent, false);
			holder = new StatusRowHolder();
			// The holder's name, status and detail cells hold the time, type and text; they share
			// only their field names with the log rows.
			holder.nameView = convertView.findViewById(R.id.messageTime);
			holder.statusView = convertView.findViewById(R.id.messageType);
			holder.detailView = convertView.findViewById(R.id.messageText);
			convertView.setTag(holder);
		} else {
			holder = (StatusRowHolder) convertView.getTag();
		}
		LogEntry message = getItem(position);
		holder.nameView.setText(message.getTime());
		holder.statusView.setText(message.getType());
		holder.detailView.setText(message.getMessage());
		return convertView;
	}
}
