package app.view;

import android.widget.TextView;

/**
 * Holder for a row with four text fields
 */
public class QuoteRowHolder {
	/**
	 * The caller fills these fields. Nothing here looks up or creates views.
	 */
	public TextView symbolView;
	public TextView priceView;
	public TextView changeView;
	public TextView volumeView;
}
