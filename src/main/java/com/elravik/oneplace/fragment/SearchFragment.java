/*
 * Searches shows for the query passed in the fragment arguments under "Query" and lists the
 * results. onCreateView starts SearchShowsAsync, which calls OneplaceApi.searchShows on a
 * background thread and appends the results to the list that SearchAdapter reads. Submitting text
 * in the action-bar SearchView replaces this fragment with a new SearchFragment carrying that
 * text. Tapping a row opens MinistryDetailFragment with the show id. The row's options entry runs
 * FollowShow with the stored token, which shows a progress dialog, changes its message to
 * "Success" or "Failed" and closes it 300 ms later. Each action also logs an event to Firebase and
 * Facebook.
 */
package com.elravik.oneplace.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.SearchShowsResultsModel;
import com.elravik.oneplace.utils.OPDatastore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    ListView listView;
    SearchAdapter searchAdapter;
    View rootView;
    /**
     * Backing list for SearchAdapter; it starts empty and is filled only in
     * SearchShowsAsync.onPostExecute, on the UI thread.
     */
    ArrayList<SearchShowsResultsModel> searchShowsResultsModelArrayList;
    OneplaceApi api;
    OPDatastore opDatastore;
    /**
     * Created in FollowShow.onPreExecute and dismissed from that task's onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Read on the background thread by SearchShowsAsync, so it is assigned before the task starts.
     */
    String query;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    /**
     * Bundles are reused across events and cleared before each one.
     */
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        facebooklogger=AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseBundle.clear();
        firebaseBundle.putInt("search_view",1);
        firebaseAnalytics.logEvent("Search_View",firebaseBundle);
        facebookBundle.clear();
        facebookBundle.putInt("search_view",1);
        facebooklogger.logEvent("Search View",facebookBundle);
        rootView = inflater.inflate(R.layout.search_fragment_list,container,false);
        listView = (ListView) rootView.findViewById(R.id.searchlist);
        searchShowsResultsModelArrayList = new ArrayList<>();
        api=new OneplaceApi();
        opDatastore=new OPDatastore(getActivity());
        searchAdapter = new SearchAdapter();
        // The arguments must hold a "Query" string, as the fragments built in onQueryTextSubmit
        // do.
        query = getArguments().getString("Query");
        // The list passed here goes unused by doInBackground, which returns a fresh list from the
        // API; the results are merged in onPostExecute.
        new SearchShowsAsync().execute(searchShowsResultsModelArrayList);
        // The adapter is attached while the list is empty; the rows appear when the task finishes
        // and notifies it.
        listView.setAdapter(searchAdapter);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before inflating, so the items are not duplicated each time the menu
        // is prepared.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SearchFragment searchFragment = new SearchFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Query",s);
                searchFragment.setArguments(bundle);
                firebaseBundle.clear();
                firebaseBundle.putInt("query",1);
                firebaseAnalytics.logEvent("Search",firebaseBundle);
                facebookBundle.clear();
                facebookBundle.putInt("query",1);
                facebooklogger.logEvent("Search",facebookBundle);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame, searchFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // Returning false lets the SearchView also run its default submit behaviour.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });
    }

    public class SearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchShowsResultsModelArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return searchShowsResultsModelArrayList.get(i);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        private ViewHolder vh;
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // vh is one field shared by all calls; the listeners capture the final index i
            // instead, so each acts on its own row.
            vh = new ViewHolder();
            View v = view;
            // Fonts are created and views looked up only when a row is inflated; recycled rows get
            // their holder from the tag.
            if(v == null)
            {
                Typeface Bold_Type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");

                Typeface Medium_Type = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Regular.ttf");

                LayoutInflater li = LayoutInflater.from(getActivity().getApplicationContext());
                v = li.inflate(R.layout.search_listitem,viewGroup,false);
                vh.videoImage = (ImageView)v.findViewById(R.id.video_image);
                vh.titleTV = (TextView)v.findViewById(R.id.title_label);
                vh.titleTV.setTypeface(Bold_Type);
                vh.hostNameTV = (TextView)v.findViewById(R.id.host_label);
                vh.hostNameTV.setTypeface(Medium_Type);
                vh.videoContainer = (ViewGroup)v.findViewById(R.id.video_container);
                vh.quickFeatures = (ImageView) v.findViewById(R.id.quick_features);
                vh.liveTV = (TextView)v.findViewById(R.id.live_label);

                v.setTag(vh);

            } else
                vh=(ViewHolder) v.getTag();

            // Picasso loads the image asynchronously; because the target is the row's ImageView, a
            // recycled row is switched to the current item's image.
            Picasso.with(getActivity()).load(searchShowsResultsModelArrayList.get(i).imageUrl).into(vh.videoImage);
            vh.titleTV.setText(searchShowsResultsModelArrayList.get(i).title);
            vh.hostNameTV.setText(searchShowsResultsModelArrayList.get(i).hostName);
            vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.option)
                            .setItems(R.array.allministries_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the first entry of allministries_options (follow) does
                                    // anything.
                                    if (which == 0) {
                                        firebaseBundle.clear();
                                        firebaseBundle.putInt(searchShowsResultsModelArrayList.get(i).title,1);
                                        firebaseAnalytics.logEvent("Follow",firebaseBundle);
                                        facebookBundle.clear();
                                        facebookBundle.putInt(searchShowsResultsModelArrayList.get(i).title,1);
                                        facebooklogger.logEvent("Follow",facebookBundle);
                                        // The token and the show id go in as strings[0] and
                                        // strings[1] of FollowShow.doInBackground.
                                        new FollowShow().execute(opDatastore.getToken(),searchShowsResultsModelArrayList.get(i).showId.toString());
                                    }

                                }
                            });
                    builder.create().show();
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firebaseBundle.clear();
                    firebaseBundle.putInt(searchShowsResultsModelArrayList.get(i).title,1);
                    firebaseAnalytics.logEvent("Search_Selected",firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt(searchShowsResultsModelArrayList.get(i).title,1);
                    facebooklogger.logEvent("Search Selected",facebookBundle);
                    MinistryDetailFragment ministryDetailFragment = new MinistryDetailFragment();
                    Bundle bundle = new Bundle();
                    // MinistryDetailFragment reads the show id from the "SHOWID" argument.
                    bundle.putInt("SHOWID",searchShowsResultsModelArrayList.get(i).showId);
                    ministryDetailFragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame, ministryDetailFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            return v;
        }
        public class ViewHolder {
            public ImageView videoImage;
            public TextView titleTV;
            public TextView hostNameTV;
            public ViewGroup videoContainer;
            public ImageView quickFeatures;
            public TextView liveTV;

        }
    }
    /**
     * Uses raw ArrayList types; the input parameter is ignored and the API's result list is what
     * onPostExecute receives.
     */
    private class SearchShowsAsync extends AsyncTask<ArrayList,Integer,ArrayList>{

        @Override
        protected ArrayList<SearchShowsResultsModel> doInBackground(ArrayList... arrayLists) {
            return api.searchShows(query);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList o) {
            super.onPostExecute(o);
            // Results are appended on the UI thread, then notifyDataSetChanged makes the list
            // redraw with the new count.
            searchShowsResultsModelArrayList.addAll(o);
            searchAdapter.notifyDataSetChanged();
            listView.setAdapter(searchAdapter);
        }


    }

    /**
     * Follows one show: onPreExecute shows a dialog that can't be cancelled, doInBackground calls
     * the API, and onPostExecute reports the result and closes the dialog.
     */
    private class FollowShow extends AsyncTask<String,Integer,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Following...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // strings[0] is the token and strings[1] the show id, in the order execute was called
            // with them.
            return api.followShow(strings[0],strings[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            // Only the exact string "SUCCESS" counts as success; any other reply shows "Failed".
            if(o.equals("SUCCESS")){
                progressDialog.setMessage("Success");
                // The Handler is created in onPostExecute on the UI thread, so the dismiss runs
                // there after 300 ms, leaving the outcome readable briefly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                },300);
            }else {
                progressDialog.setMessage("Failed");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                },300);
            }
        }
    }


}
