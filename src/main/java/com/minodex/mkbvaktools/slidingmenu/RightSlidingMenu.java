/*
 * Lists news channels with a checkbox each and keeps the set of enabled channel ids in step with
 * stored settings. onCreate reads the stored ids as strings into an Integer set before building
 * the adapter, because getView reads that set to tick each box. Each checkbox change updates the
 * set, writes all of it back through Utils.setEnabledPortals and redraws the list. Row 0 is a
 * heading, row 1 toggles all 15 ids at once, and rows 2 to 16 map to channel ids 1 to 15.
 */
package com.minodex.mkbvaktools.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;
import com.minodex.mkbvaktools.model.NewsItem;

import java.util.HashSet;

public class RightSlidingMenu extends ListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Shared by onCreate and every checkbox listener the adapter creates.
	 */
	HashSet<Integer> portalsEnabled;
	RightMenuArrayAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		portalsEnabled = new HashSet<Integer>();
		
		String[] portalsEnabledStrings = Utils.getEnabledPortals(getActivity().getApplicationContext());
		for (int i = 0 ; i < portalsEnabledStrings.length ; i++) {
			// Integer.valueOf throws NumberFormatException if a stored entry is not a decimal
			// integer.
			portalsEnabled.add(Integer.valueOf(portalsEnabledStrings[i]));
		}
		
		mAdapter = new RightMenuArrayAdapter(getActivity());
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.sliding_menu_background));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View v, int position,
			long id) {
		Log.i("", "klik");
		// Row 0 hides its checkbox. For other rows, flipping the box fires its listener, which
		// saves the change.
		if (position > 0) {
			CheckBox cb = ((CheckBox) v.findViewById(R.id.cbPortalEnabled));
			cb.setChecked(!cb.isChecked());
		}
	}

	public class RightMenuArrayAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;
		/**
		 * Indexed by position minus 2: position 2 gives id 1, position 16 gives id 15.
		 */
		int[] portalIds = { 1,  2,  3,  4,  5,  6,  7,  8,  9,  10, 11, 12, 13, 14, 15 };
		
		public RightMenuArrayAdapter(Context context) {
			super(context, R.layout.left_menu_item_default);			
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One heading row, one all-channels row and 15 channel rows.
			return 17;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater.inflate(R.layout.right_menu_item_default, parent, false);
			
			if (position == 0) {
				view.findViewById(R.id.ivIcon).setVisibility(View.GONE);
				view.findViewById(R.id.cbPortalEnabled).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.tvTitle)).setText("Rendement nieuwskanalen");
			
			} else if (position == 1) {
				view.findViewById(R.id.ivIcon).setVisibility(View.GONE);
				// Ticked only when the set holds 15 ids. The state is set before the listener is
				// attached, so drawing the row never saves anything.
				view.findViewById(R.id.cbPortalEnabled).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tvTitle)).setText("Alle kanalen volgen");
				
				((CheckBox) view.findViewById(R.id.cbPortalEnabled)).setChecked(portalsEnabled.size() == 15);
				((CheckBox) view.findViewById(R.id.cbPortalEnabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Ticking adds ids 1 to 15, and existing ids are not duplicated. Unticking
						// clears the set, which also unticks every channel after the redraw.
						if (isChecked) {
							for (int i = 1 ; i <= 15 ; i++)
								portalsEnabled.add(i);
							
						} else {
							portalsEnabled.clear();
						}
						
						Utils.setEnabledPortals(getActivity().getApplicationContext(), portalsEnabled);
						mAdapter.notifyDataSetChanged();
					}
				});
				
			} else {			
				view.findViewById(R.id.ivIcon).setVisibility(View.VISIBLE);
				// As in row 1, setChecked comes before the listener so rebinding a row does not
				// save the settings again.
				view.findViewById(R.id.cbPortalEnabled).setVisibility(View.VISIBLE);
				
				final int portalId = portalIds[position - 2];
				((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(NewsItem.portalDetailIcons.get(portalId));
				((TextView) view.findViewById(R.id.tvTitle)).setText(NewsItem.portalNames.get(portalId));
				
				((CheckBox) view.findViewById(R.id.cbPortalEnabled)).setChecked(portalsEnabled.contains(portalId));
				((CheckBox) view.findViewById(R.id.cbPortalEnabled)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							// Enabling the fifteenth channel brings the set to size 15, so the
							// redraw also ticks the all-channels row.
							portalsEnabled.add(portalId);
						} else {
							portalsEnabled.remove(portalId);
						}
						
						Utils.setEnabledPortals(getActivity().getApplicationContext(), portalsEnabled);
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			return view;
		}		
	}
}
