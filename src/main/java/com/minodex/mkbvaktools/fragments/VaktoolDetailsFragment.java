/*
 * Shows the details of one Vaktool as a page: title, type icon, a type/file/version summary, an
 * HTML intro with tappable links, and a use button. The Vaktool arrives as a JSON string together
 * with a page position. It is parsed in onCreate and written back in onSaveInstanceState under the
 * same keys, so a re-created fragment can parse it again. The host activity must implement
 * VaktoolDetailsProvider, and the use button reports this page's position to it.
 */
package com.minodex.mkbvaktools.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;
import com.minodex.mkbvaktools.model.Vaktool;

import org.json.JSONException;

public class VaktoolDetailsFragment extends Fragment {
	
	private Vaktool mVaktool;
	private int mPagePosition;
	private View mView;

	VaktoolDetailsProvider mActivity;
	
	public interface VaktoolDetailsProvider {
		public void handleOfflineException();
		public void onUseButtonClick(int position);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// VaktoolDetailsProvider.
		mActivity = (VaktoolDetailsProvider)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes precedence over the original arguments; both carry the same "position"
		// and "jsonString" keys.
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
		
		try {
			mPagePosition = arguments.getInt("position");
			// A JSONException is only printed, so mVaktool then stays as it was before this call.
			mVaktool = new Vaktool(arguments.getString("jsonString"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("position", mPagePosition);
		savedInstanceState.putString("jsonString", mVaktool.getJSONString());		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
		   	// Inflated once and cached in mView; later calls detach and return the same view.
		   	mView = inflater.inflate(R.layout.frg_vaktool_details_page, container, false);
		   	
		   	((TextView)mView.findViewById(R.id.tvTitle)).setText(mVaktool.title);
		   	
		   	int iconResourceId = Utils.getVaktoolTypeIconResourceId(mVaktool.type);
		   	if (iconResourceId > 0) {
		   		((ImageView)mView.findViewById(R.id.ivIcon)).setImageResource(iconResourceId);
		   	}
		   	else {
		   		((ImageView)mView.findViewById(R.id.ivIcon)).setImageDrawable(null);
		   	}
			
		   	// The summary is three lines: type, file string and version, each separated by a
		   	// newline.
		   	String descrString = mVaktool.type + "\n" + mVaktool.getFileString() + "\n" + mVaktool.version;
		   	((TextView)mView.findViewById(R.id.tvDetails)).setText(descrString);
		   	
		   	((TextView)mView.findViewById(R.id.tvIntro)).setText(Html.fromHtml(mVaktool.intro));
		   	((TextView)mView.findViewById(R.id.tvIntro)).setMovementMethod(LinkMovementMethod.getInstance());
	    	
		   	View btnUseVaktool = mView.findViewById(R.id.btnUseVaktool);
		   	btnUseVaktool.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The activity receives the page position, so it knows which tool's button was
					// pressed.
					mActivity.onUseButtonClick(mPagePosition);
				}
			});
        }
        else {
        	// Remove view from its parent so it can be attached again.
            ((ViewGroup)mView.getParent()).removeView(mView);
        }
    	
		return mView;	
	}
	
}
