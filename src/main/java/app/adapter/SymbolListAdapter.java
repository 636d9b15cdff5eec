/*
 * Lists scrips or contracts and narrows them with a search filter. allItems keeps the full copy
 * taken at construction and is only read afterwards. shownItems starts as that same list and is
 * replaced by each filter result, so getCount, getItem and getView always see the latest result.
 * The mode is fixed at construction and picks both the row layout and how items are cast.
 * setMarket and setSector take effect only at the next filtering.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import app.model.ReportRecord;
import app.model.SymbolInfo;
import app.view.FourCellHolder;

import com.rensatra.azee.R;

/**
 * The scrip and contract lists of the scrip screens, with a search filter. The mode is "All",
 * "Scrip", "Market" or "Sector" for a list of SymbolInfo, and "Contract" for a list of
 * ReportRecord. The adapter works on its own copy, so the list it is given is never changed.
 */
public class SymbolListAdapter extends BaseAdapter implements Filterable {

	private final Context context;
	private final String mode;
	private final List<Object> allItems;
	/**
	 * Starts as the very list that allItems points to. After the first filtering it is the new
	 * list from publishResults.
	 */
	private List<Object> shownItems;
	private String market;
	private String sector;
	private Filter filter;

	/**
	 * @param items
	 *            may be null, which gives an empty list
	 */
	public SymbolListAdapter(Context context, List<?> items, String mode) {
		this.context = context;
		this.mode = mode;
		allItems = items == null ? new ArrayList<Object>() : new ArrayList<Object>(items);
		shownItems = allItems;
	}

	/**
	 * In "Market" mode the filter keeps only the symbols of this market.
	 */
	public void setMarket(String market) {
		this.market = market;
	}

	/**
	 * In "Sector" mode the filter keeps only the symbols of this sector.
	 */
	public void setSector(String sector) {
		this.sector = sector;
	}

	@Override
	public int getCount() {
		return shownItems.size();
	}

	@Override
	public Object getItem(int position) {
		return shownItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the shown list, so the same item can get a different id after
		// filtering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The mode never changes, so a recycled view always has the layout this branch expects.
		boolean contract = "Contract".equals(mode);
		FourCellHolder holder;
		if (convertView == null) {
			holder = new FourCellHolder();
			if (contract) {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_contract, parent, false);
				holder.firstView = convertView.findViewById(R.id.txtContract);
				holder.secondView = convertView.findViewById(R.id.contractName);
				holder.thirdView = convertView.findViewById(R.id.contractCategory);
				holder.fourthView = convertView.findViewById(R.id.contractDate);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.row_symbol, parent, false);
				holder.firstView = convertView.findViewById(R.id.symbol);
				holder.secondView = convertView.findViewById(R.id.market);
				holder.thirdView = convertView.findViewById(R.id.company);
				holder.fourthView = convertView.findViewById(R.id.sector);
			}
			convertView.setTag(holder);
		} else {
			holder = (FourCellHolder) convertView.getTag();
		}

		if (contract) {
			// Items are cast by mode. A "Contract" adapter needs ReportRecord items and every
			// other mode needs SymbolInfo items, or the cast throws.
			ReportRecord record = (ReportRecord) getItem(position);
			holder.firstView.setText(record.getSymbol());
			holder.secondView.setText(record.getName());
			holder.thirdView.setText(record.getCategory());
			holder.fourthView.setText(record.getFormattedDate());
		} else {
			SymbolInfo symbol = (SymbolInfo) getItem(position);
			holder.firstView.setText(symbol.getCode());
			holder.secondView.setText(symbol.getName());
			holder.thirdView.setText(symbol.getCategory());
			holder.fourthView.setText(symbol.getDescription());
		}
		return convertView;
	}

	/**
	 * Keeps the items whose symbol starts with the typed text or whose name contains it, ignoring
	 * case. Empty text keeps every item.
	 */
	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new Filter() {
				// Runs on the filter's worker thread. It builds a new list from allItems and never
				// touches the list currently shown.
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The query is trimmed and uppercased once, and each candidate is uppercased
					// in matches, so case is ignored. A null constraint acts as an empty query.
					String query = constraint == null ? "" : constraint.toString().trim().toUpperCase();
					ArrayList<Object> matches = new ArrayList<Object>();
					for (Object item : allItems) {
						if (matches(item, query))
							matches.add(item);
					}
					FilterResults results = new FilterResults();
					results.values = matches;
					results.count = matches.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Runs on the UI thread, so the list is swapped and the change is announced in
					// the same step.
					shownItems = (List<Object>) results.values;
					notifyDataSetChanged();
				}
			};
		return filter;
	}

	/**
	 * Items are told apart by their type, not by the mode. For a SymbolInfo in Market or Sector
	 * mode, an item whose name or description differs from the chosen market or sector, ignoring
	 * case, is dropped first, but only when a market or sector is set. The code must then start
	 * with the query, or the category must contain it. With an empty query, every item whose code
	 * or category is non-null passes.
	 */
	private boolean matches(Object item, String query) {
		if (item instanceof ReportRecord) {
			ReportRecord record = (ReportRecord) item;
			return startsWith(record.getSymbol(), query) || contains(record.getName(), query);
		}
		SymbolInfo symbol = (SymbolInfo) item;
		if ("Market".equals(mode) && market != null && !market.equalsIgnoreCase(symbol.getName()))
			return false;
		if ("Sector".equals(mode) && sector != null && !sector.equalsIgnoreCase(symbol.getDescription()))
			return false;
		return startsWith(symbol.getCode(), query) || contains(symbol.getCategory(), query);
	}

	/**
	 * A null field never matches, not even the empty query.
	 */
	private static boolean startsWith(String text, String query) {
		return text != null && text.toUpperCase().startsWith(query);
	}

	private static boolean contains(String text, String query) {
		return text != null && text.toUpperCase().contains(query);
	}
}
