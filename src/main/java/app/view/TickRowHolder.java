package app.view;

import android.widget.TableRow;
import android.widget.TextView;

/**
 * Holder for a table row with five text cells
 */
public class TickRowHolder {

	/**
	 * The caller fills these fields. Nothing here looks up or creates views.
	 */
	public TextView timeView;
	public TextView priceView;
	public TextView changeView;

	public TextView volumeView;
	public TextView statusView;
	public TableRow row;
}
