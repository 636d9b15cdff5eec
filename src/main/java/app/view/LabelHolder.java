package app.view;

import android.widget.TextView;

/**
 * holder for a group header which displays a label
 */
public class LabelHolder {
	/**
	 * The caller assigns this view. The holder only keeps the reference.
	 */
	public TextView labelView;
}
