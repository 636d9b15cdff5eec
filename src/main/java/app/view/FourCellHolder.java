package app.view;

import android.widget.TextView;

/**
 * Holder for four text fields
 */
public class FourCellHolder {
	/**
	 * The caller fills these fields. Nothing here looks up or creates views.
	 */
	public TextView firstView;
	public TextView secondView;
	public TextView thirdView;
	public TextView fourthView;
}
