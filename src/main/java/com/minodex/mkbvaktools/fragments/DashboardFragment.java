package com.minodex.mkbvaktools.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.minodex.mkbvaktools.R;

/**
 * Start screen with the buttons to the vaktools and the news. Their clicks, and the menu button's,
 * reach MainActivity through android:onClick in the layout.
 */
public class DashboardFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frg_dashboard, container, false);
	}
}
