/*
 * Lists market names in plain text rows, one name per row.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import com.rensatra.azee.R;

/**
 * The market names of the Market tab, e.g. "REG - Regular", one per row. It shows a copy of the
 * names it is given.
 */
public class MarketAdapter extends ArrayAdapter<String> {

	public MarketAdapter(Context context, List<String> marketNames) {
		// ArrayAdapter treats the whole of R.layout.row_market as the TextView for each name. The
		// copy keeps the adapter's list and the caller's list apart.
		super(context, R.layout.row_market, new ArrayList<String>(marketNames));
	}
}
