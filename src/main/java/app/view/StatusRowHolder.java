package app.view;

import android.widget.TableRow;
import android.widget.TextView;

/**
 * Holder for a table row with five text cells
 */
public class StatusRowHolder {
	/**
	 * The caller fills these fields. Nothing here looks up or creates views.
	 */
	public TextView nameView;
	public TextView valueView;
	public TextView statusView;

	public TextView detailView;
	public TextView extraView;
	
	public TableRow row;
}
