/*
 * Lists the sector names that are keys of AppState.scripsBySector, sorted alphabetically, and
 * opens a SectorSubFragment for the tapped sector. onCreateView inflates the layout and hides the
 * tab widget. onStart builds the sorted name array, wraps it in SectorAdapter and sets the click
 * listener that pushes the sub-list onto the back stack. SectorAdapter reuses row views through
 * SectorViewHolder tags.
 */
package com.rensatra.tick.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.app.FragmentTransaction;
import android.app.ListFragment;

import com.rensatra.azee.R;
import com.rensatra.tick.Util.AppState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SectorFragment extends ListFragment {
	
	ListView sectorList;
	String sectorNames[];
	SectorAdapter sectorAdapter;
	/**
	 * One holder field is shared by all rows; getView reassigns it on each call before using it.
	 */
	SectorViewHolder viewHolder;
	
	public SectorFragment(){}
	
	@Override
	public void onResume() {
		super.onResume();
		AppState.currentContext = getActivity();
	}
	
	@Override
	public void onStart() {
	 	super.onStart();	 	
		
	 	// Each start rebuilds the name array and adapter, so sectors added to
	 	// AppState.scripsBySector since the last start appear.
	 	sectorList = (ListView) getView().findViewById(android.R.id.list);
	 	sectorList.setFastScrollEnabled(true);
		Set<String> sectors = new HashSet<String>(AppState.scripsBySector.keySet());
		// The empty sector name is dropped from this copy so it never appears as a row, while the
		// shared map keeps its scrips.
		sectors.remove("");
		Object[] sectorArray = sectors.toArray();
		sectorNames = new String[sectorArray.length];		
		// Arrays.copyOf with String[].class turns the Object[] from toArray into a String[] for
		// sorting. For example, keys {"Banks", "", "Auto"} become ["Auto", "Banks"].
		sectorNames = Arrays.copyOf(sectorArray, sectorArray.length, String[].class);
		Arrays.sort(sectorNames);
		
		sectorAdapter = new SectorAdapter(getActivity(), sectorNames);
		setListAdapter(sectorAdapter);
        
        sectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				String selectedSector = (String) adapterView.getItemAtPosition(position);
					
				// The empty name was already removed above, so this check only guards the
				// transaction.
				if(selectedSector.length() != 0) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
					
					SectorSubFragment subFragment = new SectorSubFragment();
					Bundle bundle = new Bundle();
					bundle.putString("sector", selectedSector);
					subFragment.setArguments(bundle);
					// The sub-list is added over this fragment in realtabcontent instead of
					// replacing it, and the back stack entry lets Back remove it.
					transaction.add(R.id.realtabcontent, subFragment, "SectorSub");
					transaction.addToBackStack("SectorSub");
					transaction.commit();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.activity_sector, container,false);
	    
	    // Hides the tab widget while the sector names are shown; SectorSubFragment makes it
	    // visible again.
	    ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(ViewGroup.GONE);
	    
	    return view;
	}
	
	private class SectorAdapter extends BaseAdapter {		
		String[] items;
		
		public SectorAdapter(Context ctx, String[] sectorNames) {				
			items = sectorNames;
		}
		
		public int getCount() {
			return items.length;
		}
	
		public Object getItem(int position) {
			return items[position];
		}
	
		public long getItemId(int position) {
			return items[position].indexOf(position);
		}
		
		/**
		 * A row is inflated only when no recycled view is passed in; a recycled view already
		 * carries its holder as its tag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_sector, null);				
				viewHolder = new SectorViewHolder();
				viewHolder.sectorNameView = (TextView) convertView.findViewById(R.id.sectorName);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SectorViewHolder) convertView.getTag();
			}
			
			viewHolder.sectorNameView.setText(items[position]);			
			
			return convertView;
		}
	}
	
	private class SectorViewHolder {
		TextView sectorNameView;
	}
	
}
