/*
 * Runs a screen with three lists: practice areas with vaktool counts, vaktool search results, and
 * recent search strings. It shows one list at a time, depending on whether the search field has
 * focus and whether a search string is set. Two data controllers hold the loaded items. Each
 * adapter reads its rows straight from a controller or from the recent-strings array. Network
 * results reach the fragment through the HTTP callbacks, which pass the JSON to a controller,
 * refresh the adapter and stop the pull-to-refresh spinner. Search state flows from startSearch
 * into the vaktool controller, and setInSearchModus reads it back to pick the visible list.
 */
package com.minodex.mkbvaktools.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.minodex.mkbvaktools.PracticeAreaVaktoolsActivity;
import com.minodex.mkbvaktools.R;
import com.minodex.mkbvaktools.Utils;
import com.minodex.mkbvaktools.VaktoolDetailPagerActivity;
import com.minodex.mkbvaktools.http.HttpRequestService;
import com.minodex.mkbvaktools.http.HttpRequestServiceHelper;
import com.minodex.mkbvaktools.http.HttpResponseHandler;
import com.minodex.mkbvaktools.http.OfflineExceptionHandler;
import com.minodex.mkbvaktools.model.PracticeArea;
import com.minodex.mkbvaktools.model.PracticeAreaDataController;
import com.minodex.mkbvaktools.model.VaktoolDataController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives HTTP success and error callbacks and offline notices for its requests, and sends each
 * result to the data controller that matches the request action.
 */
public class VaktoolsMasterFragment extends Fragment implements HttpResponseHandler, OfflineExceptionHandler {

    /**
     * Holds the practice areas and the total vaktool count that the practice-area rows show.
     */
    private PracticeAreaDataController mPracticeAreaDataController;
    /**
     * Holds the current search string and the paged vaktool results, plus the refreshing and
     * no-more-data flags the footer row reads.
     */
    private VaktoolDataController mVaktoolDataController;

    private VaktoolsAdapter mVaktoolsAdapter;
    private PullToRefreshListView mLvVaktools;
    private ListView mLvRecentSearchStrings;
    private PracticeAreasAdapter mPracticeAreasAdapter;
    private RecentSearchAdapter mRecentSearchAdapter;
    private PullToRefreshListView mLvPracticeAreas;
    private View mLlTitleBar;
    private EditText mEtSearch;
    /**
     * Created once and reused across onCreateView calls, so all listeners and adapters are
     * attached only the first time.
     */
    private View mView;
    /**
     * Read directly by RecentSearchAdapter and the recent-search click handler, so it must be
     * reassigned and the adapter notified whenever the stored strings change.
     */
    private String[] mRecentSearchStrings;

    /**
     * True while the search field has focus, so the recent-search list is shown; onBackPressed
     * reads it to decide whether to consume the back key.
     */
    private boolean mInSearchModus;

    public VaktoolsMasterFragment() {
        mInSearchModus = false;
    }

    /**
     * Switches between the two layouts. Search mode shows only the recent-search list and raises
     * the keyboard. Normal mode shows the title bar plus either the practice areas (no search
     * string set) or the vaktool results.
     */
    private void setInSearchModus(boolean inSearchModus) {
        mInSearchModus = inSearchModus;
        if (inSearchModus) {
            mLlTitleBar.setVisibility(View.GONE);
            mLvVaktools.setVisibility(View.GONE);
            mLvRecentSearchStrings.setVisibility(View.VISIBLE);
            mLvPracticeAreas.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtSearch, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            mLlTitleBar.setVisibility(View.VISIBLE);
            mLvRecentSearchStrings.setVisibility(View.GONE);
            // Reads the search string last set through startSearch, not the text in the field, so
            // text typed but not submitted does not change the list shown.
            if (mVaktoolDataController.getSearchString().isEmpty()) {
                mLvVaktools.setVisibility(View.GONE);
                mLvPracticeAreas.setVisibility(View.VISIBLE);
            }
            else {
                mLvVaktools.setVisibility(View.VISIBLE);
                mLvPracticeAreas.setVisibility(View.GONE);
            }
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtSearch.getWindowToken(), 0);
            // Moves focus off the search field onto the focusable root view, so the field no
            // longer holds focus once the keyboard is dismissed.
            mView.requestFocus();
        }
    }

    /**
     * Submits a search. An empty string clears the current search and falls back to the
     * practice-area list without sending a request or storing a recent string.
     */
    private void startSearch(String searchString) {
        // Must run before setInSearchModus(false) below, which uses this stored string to choose
        // between the result list and the practice areas.
        mVaktoolDataController.setSearchString(searchString);
        mEtSearch.setText(searchString);
        if (!searchString.isEmpty()) {
            mLvVaktools.setRefreshing();
            mVaktoolDataController.refreshData();
            Utils.addRecentSearchString(getActivity().getApplicationContext(), searchString);
            // Reloads the stored list after adding the new string, so the recent-search list
            // reflects the latest search on its next display.
            mRecentSearchStrings = Utils.getRecentSearchStrings(getActivity().getApplicationContext());
            mRecentSearchAdapter.notifyDataSetChanged();
        }
        setInSearchModus(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached view is detached from its previous parent before being
        // returned, because a view can have only one parent.
        if (mView == null) {
            mView = inflater.inflate(R.layout.frg_vaktools_master, null);
            mView.setFocusable(true);
            mView.setFocusableInTouchMode(true);

            // Vaktools data controller
            mVaktoolDataController = new VaktoolDataController(getActivity());

            // Vaktools list view / adapter
            mLvVaktools = (PullToRefreshListView) mView.findViewById(R.id.lvVaktools);
            // A manual pull reloads the vaktools for the current search string from the first
            // page.
            mLvVaktools.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mVaktoolDataController.refreshData();
                }
            });
            mLvVaktools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {

                    // Copies every loaded vaktool into a JSON array for the detail pager. An item
                    // whose conversion throws is skipped after its stack trace is printed.
                    JSONArray json = new JSONArray();
                    int count = mVaktoolDataController.getSize();
                    // The footer row after the vaktools opens nothing.
                    if (position > count) return;
                    for (int i = 0; i < count; i++) {
                        try {
                            json.put(mVaktoolDataController.getObjectAtIndex(i).toJSONObject());
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Stores the items for the pager activity to read. onShow clears them again
                    // when this screen returns.
                    Utils.storeVaktoolItemsForPager(getActivity().getApplicationContext(), json.toString());

                    Intent intent = new Intent(getActivity(), VaktoolDetailPagerActivity.class);
                    // List positions run one ahead of the vaktool indices here, so position 1
                    // opens the first vaktool at pager index 0.
                    intent.putExtra("position", position - 1);
                    startActivity(intent);
                }
            });
            mVaktoolsAdapter = new VaktoolsAdapter(getActivity());
            mLvVaktools.setAdapter(mVaktoolsAdapter);

            // Recent search strings
            mRecentSearchStrings = Utils.getRecentSearchStrings(getActivity().getApplicationContext());
            mLvRecentSearchStrings = (ListView) mView.findViewById(R.id.lvRecentSearchStrings);
            mRecentSearchAdapter = new RecentSearchAdapter(getActivity());
            mLvRecentSearchStrings.setAdapter(mRecentSearchAdapter);
            mLvRecentSearchStrings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    // Row 0 of the recent-search list is the bold heading row, so strings start at
                    // position 1 and map to array index position - 1.
                    if (position == 0) return;
                    startSearch(mRecentSearchStrings[position - 1]);
                }
            });

            // Practice area data controller
            mPracticeAreaDataController = new PracticeAreaDataController(getActivity());

            // Practice areas list view / adapter
            mLvPracticeAreas = (PullToRefreshListView) mView.findViewById(R.id.lvPracticeAreas);
            mLvPracticeAreas.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    mPracticeAreaDataController.refreshData();
                }
            });
            mLvPracticeAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
                    Intent intent = new Intent(getActivity(), PracticeAreaVaktoolsActivity.class);
                    // Practice-area list positions run one ahead of the adapter rows. Position 1
                    // is the adapter's "all" row, position 2 the "popular" row, and from position
                    // 3 on, practice area position - 3; for example, position 3 opens practice
                    // area 0.
                    if (position == 0) {
                        return;
                    }
                    else if (position == 1) {
                        // Start activity for all vaktools
                        intent.putExtra("practiceAreaId", 0);
                        intent.putExtra("practiceAreaTitle", "Alle vaktools");
                        intent.putExtra("numVaktools", mPracticeAreaDataController.totalNumVaktoolsFound);
                    }
                    else if (position == 2) {
                        // Start activity for the popular vaktools
                        intent.putExtra("practiceAreaId", -1);
                        intent.putExtra("practiceAreaTitle", "Populaire vaktools");
                        // The popular list is capped at 100 entries. With 250 vaktools found the
                        // count passed is 100; with 40 it is 40.
                        intent.putExtra("numVaktools", (mPracticeAreaDataController.totalNumVaktoolsFound < 100) ? mPracticeAreaDataController.totalNumVaktoolsFound : 100);
                    }
                    else {
                        // Start activity for specific practice area
                        PracticeArea practiceArea = mPracticeAreaDataController.getObjectAtIndex(position - 3);
                        // practiceAreaId 0 and -1 are used above for the all and popular lists, so
                        // a real area passes its own id here.
                        intent.putExtra("practiceAreaTitle", practiceArea.title);
                        intent.putExtra("practiceAreaId", practiceArea.practiceAreaId);
                        intent.putExtra("numVaktools", practiceArea.numVaktools);
                    }
                    startActivity(intent);
                }
            });
            mPracticeAreasAdapter = new PracticeAreasAdapter(getActivity());
            mLvPracticeAreas.setAdapter(mPracticeAreasAdapter);

            // Title bar
            mLlTitleBar = mView.findViewById(R.id.llTitleBar);

            // Search text field
            mEtSearch = (EditText) mView.findViewById(R.id.etSearch);
            // Focus alone drives search mode: gaining focus enters it, losing focus leaves it.
            mEtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setInSearchModus(hasFocus);
                }
            });
            // Submits on the Enter key, or on the keyboard's search or done action.
            mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        startSearch(mEtSearch.getText().toString());
                    }
                    // Returning false leaves the event unconsumed, so the framework's default
                    // handling for the action still runs.
                    return false;
                }
            });

            // Cancel button
            mView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only the field text. The controller's search string keeps its old
                    // value until a new search is submitted.
                    mEtSearch.setText("");
                    // Requesting focus triggers the focus listener, which switches to search mode
                    // if the field was not already focused.
                    mEtSearch.requestFocus();
                }
            });

        }
        else {
            ((ViewGroup)mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming and being unhidden both go through onShow, so both paths restore the spinner
        // state the same way.
        onShow();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onShow();
        }
        else {
            Log.i("", "hide: refresh complete");
            // While hidden, each in-progress refresh is ended as an error and its spinner stopped,
            // so no list is left showing a spinner.
            mVaktoolDataController.processRefreshedDataError();
            mLvVaktools.onRefreshComplete();
            mPracticeAreaDataController.processRefreshedDataError();
            mLvPracticeAreas.onRefreshComplete();
        }
    }

    public void onShow() {
        // A practice-area request still in flight from before takes priority. Its list is shown
        // with the spinner running, and its callback will stop the spinner.
        if (HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(), HttpRequestService.ACTION_GET_PRACTICE_AREAS)) {
            mLvRecentSearchStrings.setVisibility(View.GONE);
            mLvVaktools.setVisibility(View.GONE);
            mLvPracticeAreas.setVisibility(View.VISIBLE);
            mLvPracticeAreas.setRefreshing();
            setInSearchModus(false);
        }
        else if (HttpRequestServiceHelper.isRequestingAction(getActivity().getApplicationContext(), HttpRequestService.ACTION_GET_VAKTOOLS)) {
            mLvRecentSearchStrings.setVisibility(View.GONE);
            mLvVaktools.setVisibility(View.VISIBLE);
            mLvPracticeAreas.setVisibility(View.GONE);
            mLvVaktools.setRefreshing();
            setInSearchModus(false);
        }
        else if (mPracticeAreaDataController.getSize() == 0) {
            mLvRecentSearchStrings.setVisibility(View.GONE);
            mLvVaktools.setVisibility(View.GONE);
            mLvPracticeAreas.setVisibility(View.VISIBLE);
            mLvPracticeAreas.setRefreshing();
            mPracticeAreaDataController.refreshData();
            setInSearchModus(false);
        }
        else {
            // Nothing is loading, so any spinner left running is stopped.
            mLvPracticeAreas.onRefreshComplete();
            mLvVaktools.onRefreshComplete();
        }

        // Sends a screen-view hit to Google Analytics each time the list screen is shown.
        Tracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", "Android Vaktools List Screen");
        easyTracker.send(MapBuilder.createAppView().build());

        // Clears the vaktools stored for the detail pager when a vaktool was opened, since they
        // are no longer needed once this screen is visible.
        Utils.clearVaktoolItemsForPager(getActivity().getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("", "pause: refresh complete");
        // Pausing ends refreshes in both controllers as errors and stops both spinners, matching
        // what happens when the fragment is hidden.
        mPracticeAreaDataController.processRefreshedDataError();
        mLvPracticeAreas.onRefreshComplete();
        mVaktoolDataController.processRefreshedDataError();
        mLvVaktools.onRefreshComplete();
    }

    @Override
    public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
        if (requestAction.equals(HttpRequestService.ACTION_GET_PRACTICE_AREAS)) {
            mPracticeAreaDataController.processRefreshedDataSuccess(jsonResponse);
            mPracticeAreasAdapter.notifyDataSetChanged();
            mLvPracticeAreas.onRefreshComplete();
        }
        else if (requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOLS)) {

            // The request's offset extra tells a further page from a fresh load. A missing extra
            // defaults to 1, which counts as a fresh load.
            int offset = intent.getIntExtra("offset", 1);
            // Offset above 1 appends a page. Only a fresh load replaces the results and stops the
            // pull-to-refresh spinner, since paging shows progress in the footer row instead.
            if (offset > 1) {
                mVaktoolDataController.processMoreDataSuccess(jsonResponse);
            }
            else {
                mVaktoolDataController.processRefreshedDataSuccess(jsonResponse);
                mLvVaktools.onRefreshComplete();
            }

            mVaktoolsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
        if (requestAction.equals(HttpRequestService.ACTION_GET_PRACTICE_AREAS)) {
            mPracticeAreaDataController.processRefreshedDataError();
            mLvPracticeAreas.onRefreshComplete();
        }
        else if (requestAction.equals(HttpRequestService.ACTION_GET_VAKTOOLS)) {
            // Same offset rule as the success path: a failed page load reports a paging error and
            // leaves the spinner untouched.
            int offset = intent.getIntExtra("offset", 1);
            if (offset > 1) {
                mVaktoolDataController.processMoreDataError();
            }
            else {
                mVaktoolDataController.processRefreshedDataError();
                mLvVaktools.onRefreshComplete();
            }
        }
    }

    /**
     * Returns true when it consumed the back key by leaving search mode, so the caller should not
     * handle it further.
     */
    public boolean onBackPressed() {
        if (mInSearchModus) {
            setInSearchModus(false);
            // Puts back the last submitted search string, discarding text typed while in search
            // mode.
            mEtSearch.setText(mVaktoolDataController.getSearchString());
            return true;
        }
        return false;
    }

    /**
     * Shows an "all vaktools" row and a "popular vaktools" row before the practice areas.
     */
    public class PracticeAreasAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public PracticeAreasAdapter(Context context) {
            super(context, R.layout.left_menu_item_default);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            int count = mPracticeAreaDataController.getSize();
            // With areas loaded there are two fixed rows plus one per area; for example, 5 areas
            // give 7 rows. With none, a single status row remains.
            return (count > 0) ? count + 2 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated for every position; convertView is not reused.
            TextView row = (TextView) inflater.inflate(R.layout.practice_area_list_item, parent, false);

            if (position == 0) {
                // With no areas, the single row reads "Geen resultaten" once loading has finished,
                // and stays blank while a refresh is still running.
                if (getCount() > 1) {
                    row.setText("Alle vaktools (" + mPracticeAreaDataController.totalNumVaktoolsFound + ")");
                }
                else if (!mPracticeAreaDataController.refreshingData) {
                    row.setText("Geen resultaten");
                }
            }
            else if (position == 1) {
                // Uses the same 100 cap as the click handler. Both give the same count, because at
                // exactly 100 each yields 100.
                row.setText("Populaire vaktools (" + ((mPracticeAreaDataController.totalNumVaktoolsFound <= 100) ? mPracticeAreaDataController.totalNumVaktoolsFound : 100) + ")");
            }
            else {
                // Areas follow the two fixed rows, so row 2 shows practice area index 0.
                PracticeArea practiceArea = mPracticeAreaDataController.getObjectAtIndex(position - 2);
                row.setText(practiceArea.title + " (" + practiceArea.numVaktools + ")");
            }
            return row;
        }
    }

    /**
     * Shows a bold heading row followed by one row per stored search string.
     */
    public class RecentSearchAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public RecentSearchAdapter(Context context) {
            super(context, R.layout.left_menu_item_default);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // An empty history gives no rows at all, so the heading is hidden too. Otherwise the
            // count is one heading plus the strings; for example, 3 strings give 4 rows.
            return (mRecentSearchStrings.length == 0) ? 0 : mRecentSearchStrings.length + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) inflater.inflate(R.layout.practice_area_list_item, parent, false);
            // Each row is inflated fresh, so the typeface is set on every row.
            if (position == 0) {
                row.setTypeface(null, Typeface.BOLD);
                row.setText("Recent door u gezocht..");
            }
            else {
                row.setTypeface(null, Typeface.NORMAL);
                row.setText(mRecentSearchStrings[position - 1]);
            }
            return row;
        }
    }

    /**
     * Lists the loaded vaktools, followed by one footer row that reports the loading state.
     */
    public class VaktoolsAdapter extends ArrayAdapter<String> {

        private LayoutInflater inflater;

        public VaktoolsAdapter(Context context) {
            super(context, R.layout.left_menu_item_default);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The extra row is the footer, which is always the last position.
            return mVaktoolDataController.getSize() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // The footer's text depends on the state: with no results it reads "Geen resultaten"
            // unless a refresh is running, after the last page it marks the end, and otherwise it
            // shows that more is loading.
            if (position == getCount() - 1) {
                v = inflater.inflate(R.layout.practice_area_list_item, parent, false);

                if (position == 0) {
                    if (!mVaktoolDataController.refreshingData) {
                        ((TextView)v).setText("Geen resultaten");
                    }
                }
                else if (mVaktoolDataController.noMoreDataAvailable) {
                    ((TextView)v).setText("Einde van de resulaten");
                }
                else {
                    ((TextView)v).setText("Laden...");
                }
            }
            else {
                // Start loading the next page a few rows before the end of the list
                if (position == mVaktoolDataController.getSize() - 7) {
                    // Requests the next page while the row seven from the end is drawn. With 20
                    // vaktools that is row 13. With fewer than 7 the target index is negative, so
                    // no row triggers it.
                    mVaktoolDataController.loadMoreData();
                }
                v = inflater.inflate(R.layout.vaktool_list_item, parent, false);
                ((TextView) v.findViewById(R.id.tvTitle)).setText(mVaktoolDataController.getObjectAtIndex(position).title);
                ((TextView) v.findViewById(R.id.tvListtext)).setText(mVaktoolDataController.getObjectAtIndex(position).listText);
                String type = mVaktoolDataController.getObjectAtIndex(position).type;
                int resourceId = Utils.getVaktoolTypeIconResourceId(type);
                // A non-positive id means the type has no icon, so any image on the fresh row is
                // cleared.
                if (resourceId > 0) {
                    ((ImageView)v.findViewById(R.id.ivIcon)).setImageResource(resourceId);
                }
                else {
                    ((ImageView)v.findViewById(R.id.ivIcon)).setImageDrawable(null);
                }
            }
            return v;
        }
    }

    @Override
    public void handleOfflineException() {
        Log.i("", "handle die shit");
        // With no connection, both the fresh-load and paging states of the vaktool controller are
        // ended as errors, and both spinners stop.
        mVaktoolDataController.processRefreshedDataError();
        mVaktoolDataController.processMoreDataError();
        mLvVaktools.onRefreshComplete();
        mPracticeAreaDataController.processRefreshedDataError();
        mLvPracticeAreas.onRefreshComplete();
    }
}
