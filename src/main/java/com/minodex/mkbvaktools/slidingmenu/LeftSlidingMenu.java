/*
 * Builds the left navigation menu as a fixed seven-row list: a header row showing the logged-in
 * email, an image-only row, and five icon-and-title rows. The inner adapter draws each row from
 * parallel title and image arrays. The fragment's highlighted position decides which row gets the
 * orange active bar. Clicks on rows 0 and 4 are ignored, rows 1 to 3 also move the highlight, and
 * rows 1 to 3, 5 and 6 are passed to the hosting MainActivity.
 */
package com.minodex.mkbvaktools.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.mkbvaktools.MainActivity;
import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;

public class LeftSlidingMenu extends ListFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Defaults to 1, the Homepage row; rows 0 and 4 never draw a highlight.
	 */
	private int mHighlightedPosition = 1;
	
	/**
	 * Must run after onCreate has set the adapter, since it casts getListAdapter; the redraw makes
	 * getView repaint the active bar.
	 */
	public void setHighlightedPosition(int i) {
		mHighlightedPosition = i;
		
		((LeftMenuArrayAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		setListAdapter(new LeftMenuArrayAdapter(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// The list view exists only once the fragment's view is created, so styling and the click
		// listener are applied here rather than in onCreate.
		getListView().setBackgroundColor(getActivity().getResources().getColor(R.color.sliding_menu_background));
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0 || position == 4) {
			
			// NOOP
		
		} else {
			
			// Rows 5 and 6, for example, reach the activity without moving the highlight, so the
			// bar stays on the last of rows 1 to 3 chosen.
			if (position == 1 || position == 2 || position == 3) {
				setHighlightedPosition(position);
			}
					
			((MainActivity) getActivity()).onLeftMenuItemClick(position);
		}
	}

	public class LeftMenuArrayAdapter extends ArrayAdapter<String> {

		private Context context;
		private LayoutInflater inflater;
		/**
		 * Indexed by list position in parallel with images; the header's image entry is 0 because
		 * that row shows no icon.
		 */
		private String[] titles = { "Welkom", "Homepage", "Vaktool zoeken", "Vaknieuws", "Diamond", "Over deze app", "Uitloggen" };
		private int[] images = { 0, R.drawable.menu_icon_home, R.drawable.menu_icon_vaktools, R.drawable.menu_icon_news, R.drawable.diamond_bar, R.drawable.menu_icon_over, R.drawable.menu_icon_logout };

		public LeftMenuArrayAdapter(Context context) {
			super(context, R.layout.left_menu_item_default);
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The adapter holds no items of its own, so the count is fixed to match the
			// seven-entry arrays.
			return 7;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// convertView is ignored and each row is inflated fresh, because the three row types
			// use different layouts.
			if (position == 0) {
				view = inflater.inflate(R.layout.left_menu_item_top, parent, false);
				((TextView) view.findViewById(R.id.tvTitle)).setText(titles[position]);
				
				String email = Utils.getLoggedInEmail(getActivity().getApplicationContext());
				((TextView) view.findViewById(R.id.tvEmail)).setText(email);
			
			} else if (position == 4) {
				view = inflater.inflate(R.layout.left_menu_item_diamond, parent, false);
				((ImageView) view).setImageResource(images[position]);
			
			} else {
				view = inflater.inflate(R.layout.left_menu_item_default, parent, false);
				((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(images[position]);
				((TextView) view.findViewById(R.id.tvTitle)).setText(titles[position]);
				
				if (position == mHighlightedPosition) {			
					view.findViewById(R.id.vActive).setBackgroundColor(context.getResources().getColor(R.color.orange));
					
				} else {
					// setBackground exists only from API 16, so older devices use
					// setBackgroundDrawable; null removes the active bar.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						view.findViewById(R.id.vActive).setBackgroundDrawable(null);
					} else {
						view.findViewById(R.id.vActive).setBackground(null);
					}
				}
			}

			return view;
		}

	}
}
