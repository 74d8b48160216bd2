/*
 * Shows one page of an intro sequence. The "position" argument picks which intro image the
 * ImageView shows, and the fourth page (position 3) also gives the begin button its highlighted
 * background. The inflated view is cached in mView, so later onCreateView calls return the same
 * view instead of inflating it again.
 */
package com.minodex.mkbvaktools.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.minodex.mkbvaktools.R;

public class IntroPageFragment extends Fragment {

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView == null) {
        	mView = inflater.inflate(R.layout.frg_intro_page, null);
        	
            // getArguments() must hold "position"; any value outside 0–3 keeps the navbar_premium
            // image set on the next line.
            int position = getArguments().getInt("position");
            int imgResId = R.drawable.navbar_premium;
            
            switch (position) {
			case 0:
				imgResId = R.drawable.intro1;
				break;
			case 1:
				imgResId = R.drawable.intro2;
				break;
			case 2:
				imgResId = R.drawable.intro3;
				break;
			case 3:
				imgResId = R.drawable.intro4;
				
	            // Only the last page restyles btnBegin; the other pages keep the layout's default
	            // background.
	            Button btnBegin = (Button)mView.findViewById(R.id.btnBegin);
	            btnBegin.setBackgroundResource(R.drawable.btn_begin_highlight);
				
				break;
			default:
				break;
			}
            
            ImageView ivIntro = (ImageView)mView.findViewById(R.id.ivIntro);
            ivIntro.setImageResource(imgResId);
        }
        else {
            // Return the cached view.
            // Remove the view from its current parent so it can be attached again.
        	((ViewGroup)mView.getParent()).removeView(mView);
        }
        
		return mView;
	}
	
}
