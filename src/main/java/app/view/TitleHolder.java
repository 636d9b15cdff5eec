package app.view;

import android.widget.TextView;

/**
 * holder for a group which holds a title
 */
public class TitleHolder {
	/**
	 * The caller assigns this view. The holder only keeps the reference.
	 */
	public TextView titleView;
}
