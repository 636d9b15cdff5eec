package app.view;

import android.widget.TextView;

/**
 * holder for a group which holds a value
 */
public class ValueHolder {
	/**
	 * The caller assigns this view. The holder only keeps the reference.
	 */
	public TextView valueView;
}
