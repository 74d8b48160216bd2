/*
 * Shows one news item as a detail page. onCreate rebuilds the NewsItem from a JSON string and a
 * page position, taken from the saved state when there is one and otherwise from the arguments,
 * and onSaveInstanceState writes both back under the same keys. onCreateView fills the icon,
 * portal name, date, title and HTML body from that item on its first call only. The body is
 * rendered from HTML with a link movement method, so links in the text can be tapped.
 */
package com.minodex.mkbvaktools.fragments;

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
import com.minodex.mkbvaktools.model.NewsItem;

import org.json.JSONException;

public class NewsDetailsFragment extends Fragment {
	
	/**
	 * Rebuilt from the "jsonString" value in onCreate and turned back into JSON on save. It stays
	 * null when the NewsItem constructor throws JSONException.
	 */
	private NewsItem mNewsItem;
	/**
	 * Only carried through save and restore, alongside the item.
	 */
	private int mPagePosition;
	/**
	 * Root view, cached after the first inflate and returned again by later onCreateView calls.
	 */
	private View mView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes precedence over the arguments; both carry "position" and "jsonString".
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
		
		// A JSONException is printed and swallowed, so onCreate still completes.
		try {
			// Bundle.getInt yields 0 when the key is absent.
			mPagePosition = arguments.getInt("position");
			mNewsItem = new NewsItem(arguments.getString("jsonString"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys match the ones read in onCreate, so a recreated fragment rebuilds the same
		// item at the same position.
		savedInstanceState.putInt("position", mPagePosition);
		savedInstanceState.putString("jsonString", mNewsItem.getJSONString());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once; later calls detach the cached view from its old parent and return it.
        if (mView == null) {
		   	// attachToRoot is false because the fragment's container attaches the returned view
		   	// itself.
		   	mView = inflater.inflate(R.layout.frg_news_details_page, container, false);
		   	
		   	int iconResourceId = mNewsItem.getDetailIconResourceId();
		   	// Only a positive resource id is shown. Any other value clears the image instead.
		   	if (iconResourceId > 0) {
		   		((ImageView)mView.findViewById(R.id.ivIcon)).setImageResource(iconResourceId);
		   	}
		   	else {
		   		((ImageView)mView.findViewById(R.id.ivIcon)).setImageDrawable(null);
		   	}
		   	
		   	((TextView)mView.findViewById(R.id.tvPortalName)).setText(mNewsItem.getPortalName());
		   	((TextView)mView.findViewById(R.id.tvDate)).setText(mNewsItem.getCreatedDateString());
		   	((TextView)mView.findViewById(R.id.tvTitle)).setText(mNewsItem.title);
		   	((TextView)mView.findViewById(R.id.tvText)).setText(Html.fromHtml(mNewsItem.text));
		   	((TextView)mView.findViewById(R.id.tvText)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
        	// Remove view from its parent so it can be attached again.
            ((ViewGroup)mView.getParent()).removeView(mView);
        }
    	
		return mView;	
	}
	
}
