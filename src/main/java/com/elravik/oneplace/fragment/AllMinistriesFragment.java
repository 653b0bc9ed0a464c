/*
 * Builds the first tab: a pager of featured shows above a list of every show. Two background tasks
 * call OneplaceApi, then add the results on the main thread to lists that the adapters read
 * directly. onCreateView makes the lists before the adapters and tasks that read them, and it
 * starts both requests each time the view is created. Tapping a row, or submitting a search,
 * replaces the activity's frame with another fragment and puts this one on the back stack. Every
 * view, selection, follow, share and search is logged to Firebase Analytics and to Facebook app
 * events through two reused bundles.
 */
package com.elravik.oneplace.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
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
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.adapter.SlidingImageAdapter;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.ShowsModel;
import com.elravik.oneplace.ui.ClickableViewPager;
import com.elravik.oneplace.utils.OPDatastore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * First tab: the featured shows in a swipeable pager above the list of all shows. A row opens the
 * show's details; its options follow or share the show. The action bar search opens
 * SearchFragment with the query.
 */
public class AllMinistriesFragment extends Fragment {

    /**
     * Request code given to startActivityForResult when shareShow opens the invite screen.
     */
    private static final int REQUEST_INVITE = 0;

    View rootView;
    ListView listView;
    ClickableViewPager viewPager;
    ShowsAdapter showsAdapter;
    SlidingImageAdapter slidingImageAdapter;
    /**
     * Backing list of ShowsAdapter. Only AllShowsAsync.onPostExecute adds to it, so the list shows
     * nothing until the all-shows answer arrives.
     */
    ArrayList<ShowsModel> showsModelArrayList;
    /**
     * Same instance that slidingImageAdapter holds, so FeaturedShowsAsync adds to it in place and
     * never replaces it.
     */
    ArrayList<ShowsModel> featuredShowsArrayList;
    OneplaceApi api;
    OPDatastore opDatastore;
    /**
     * Made in FollowShow.onPreExecute and dismissed by the same task's onPostExecute.
     */
    ProgressDialog progressDialog;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    /**
     * Reused for every Firebase event and cleared before each one, so keys from an earlier event
     * are not sent again; facebookBundle follows the same rule.
     */
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        facebooklogger = AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseBundle.clear();
        firebaseBundle.putInt("all_ministries_view", 1);
        firebaseAnalytics.logEvent("All_Ministries_View", firebaseBundle);
        facebookBundle.clear();
        facebookBundle.putInt("all_ministries_view", 1);
        facebooklogger.logEvent("All Ministries View", facebookBundle);
        rootView = inflater.inflate(R.layout.allministries_fragment, container, false);
        viewPager = (ClickableViewPager) rootView.findViewById(R.id.featured_pager);
        listView = (ListView) rootView.findViewById(R.id.showlist);
        // New lists on every call, so a view rebuilt when coming back from the back stack starts
        // empty and both shows requests run again.
        showsModelArrayList = new ArrayList<>();
        featuredShowsArrayList = new ArrayList<>();
        api = new OneplaceApi();
        opDatastore = new OPDatastore(getActivity());
        showsAdapter = new ShowsAdapter();
        // The pager adapter holds featuredShowsArrayList itself; it is set on the pager once the
        // featured shows have arrived (a tap on a page opens that show's details).
        slidingImageAdapter = new SlidingImageAdapter(getActivity(), featuredShowsArrayList);
        // The passed lists are not used by the tasks; results are added in onPostExecute on the
        // main thread.
        new FeaturedShowsAsync().execute(featuredShowsArrayList);
        // AsyncTask.execute uses the default serial executor, so the all-shows request starts only
        // after the featured request has finished.
        new AllShowsAsync().execute(showsModelArrayList);
        // Attached while the list is still empty so the list view has an adapter during the
        // requests; AllShowsAsync attaches it again after adding results.
        listView.setAdapter(showsAdapter);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called for this fragment, which is where the
        // search listener is attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // As in SearchFragment, the menu is cleared and inflated again on each prepare so this
        // fragment's search listener is the one attached.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.activity_main_menu, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SearchFragment searchFragment = new SearchFragment();
                Bundle bundle = new Bundle();
                // The submitted text travels to SearchFragment as its "Query" argument.
                bundle.putString("Query", s);
                searchFragment.setArguments(bundle);
                firebaseBundle.clear();
                // Only a count of 1 is logged for a search, never the query text.
                firebaseBundle.putInt("query", 1);
                firebaseAnalytics.logEvent("Search", firebaseBundle);
                facebookBundle.clear();
                facebookBundle.putInt("query", 1);
                facebooklogger.logEvent("Search", facebookBundle);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame, searchFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                // Returning false leaves the SearchView free to run its default submit handling
                // after the fragment switch.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does nothing; only a submit opens a search.
                return false;
            }
        });
    }

    /**
     * Opens the invite screen for a show; the deep link points at the show's page by its slug.
     */
    private void shareShow(ShowsModel show) {
        // The slug is placed into the site's ministries path with a trailing slash, the host name
        // goes into the message, and the show's image URL becomes the invite picture.
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage("Please listen to " + show.hostName + " on the Oneplace app!")
                .setDeepLink(Uri.parse(String.format("http://www.ministry-app.example/ministries/%s/", show.slug)))
                .setCustomImage(Uri.parse(show.imageUrl))
                .setCallToActionText("Open")
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Reads showsModelArrayList directly, so every change to that list needs notifyDataSetChanged
     * on the main thread; item ids are positions.
     */
    public class ShowsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return showsModelArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return showsModelArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reassigned on each getView call and used only within the call that sets it.
         */
        private ViewHolder vh;

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh holder is made on every call but kept only when a row is inflated; a
            // recycled row replaces it with the holder from its tag.
            vh = new ViewHolder();
            View v = view;
            if (v == null) {
                // Both fonts are loaded from assets only when a new row is inflated, not for
                // recycled rows.
                Typeface Bold_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

                Typeface Medium_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

                LayoutInflater li = LayoutInflater.from(getActivity().getApplicationContext());
                v = li.inflate(R.layout.allministries_listitem, viewGroup, false);
                vh.showImage = (ImageView) v.findViewById(R.id.video_image);
                vh.titleTV = (TextView) v.findViewById(R.id.title_label);
                vh.titleTV.setTypeface(Bold_Type);
                vh.hostNameTV = (TextView) v.findViewById(R.id.host_label);
                vh.hostNameTV.setTypeface(Medium_Type);
                vh.quickFeatures = (ImageView) v.findViewById(R.id.quick_features);

                v.setTag(vh);

            } else
                vh = (ViewHolder) v.getTag();

            // Image, texts and both click listeners are set on every call, because a recycled row
            // may have shown another show at another position.
            Picasso.with(getActivity()).load(showsModelArrayList.get(i).imageUrl).into(vh.showImage);
            vh.titleTV.setText(showsModelArrayList.get(i).title);
            vh.hostNameTV.setText(showsModelArrayList.get(i).hostName);
            // The listener captures the position i, so the options act on whatever show is at that
            // position when an option is chosen.
            vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.option)
                            .setItems(R.array.allministries_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Index 0 of R.array.allministries_options is Follow, index 1
                                    // is Share.
                                    if (which == 0) {
                                        firebaseBundle.clear();
                                        // The show title is the bundle key, with value 1, so each
                                        // show is logged as its own parameter.
                                        firebaseBundle.putInt(showsModelArrayList.get(i).title, 1);
                                        firebaseAnalytics.logEvent("Follow", firebaseBundle);
                                        facebookBundle.clear();
                                        facebookBundle.putInt(showsModelArrayList.get(i).title, 1);
                                        facebooklogger.logEvent("Follow", facebookBundle);
                                        // Token and show id go to FollowShow as its two string
                                        // parameters; OneplaceApi sends an Authorization header
                                        // only for a non-null token.
                                        new FollowShow().execute(opDatastore.getToken(), String.valueOf(showsModelArrayList.get(i).showId));
                                    } else if (which == 1) {
                                        firebaseBundle.clear();
                                        firebaseBundle.putInt(showsModelArrayList.get(i).title, 1);
                                        firebaseAnalytics.logEvent("Share", firebaseBundle);
                                        facebookBundle.clear();
                                        facebookBundle.putInt(showsModelArrayList.get(i).title, 1);
                                        facebooklogger.logEvent("Share", facebookBundle);
                                        shareShow(showsModelArrayList.get(i));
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
                    firebaseBundle.putInt(showsModelArrayList.get(i).title, 1);
                    firebaseAnalytics.logEvent("Ministry_Selected", firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt(showsModelArrayList.get(i).title, 1);
                    facebooklogger.logEvent("Ministry Selected", facebookBundle);
                    // The show is passed by numeric id under "SHOWID"; addToBackStack lets Back
                    // return to this tab.
                    MinistryDetailFragment ministryDetailFragment = new MinistryDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("SHOWID", showsModelArrayList.get(i).showId);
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
            public ImageView showImage;
            public TextView titleTV;
            public TextView hostNameTV;
            public ImageView quickFeatures;
        }
    }

    /**
     * Fetches the featured shows off the main thread and hands them to the pager.
     */
    private class FeaturedShowsAsync extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected ArrayList<ShowsModel> doInBackground(ArrayList... arrayLists) {
            // getFeaturedShows gives an empty list rather than null on any failure, so
            // onPostExecute can add the result without a check.
            return api.getFeaturedShows();
        }

        @Override
        protected void onPostExecute(ArrayList o) {
            super.onPostExecute(o);
            // onPostExecute runs on the main thread, so changing the shared list here does not
            // overlap with the adapters' reads.
            featuredShowsArrayList.addAll(o);
            slidingImageAdapter.notifyDataSetChanged();
            // The pager gets its adapter only now, so it stays blank until the first answer
            // arrives, even when that answer is empty.
            viewPager.setAdapter(slidingImageAdapter);
        }
    }

    /**
     * Fetches all shows off the main thread and adds them to the list.
     */
    private class AllShowsAsync extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected ArrayList<ShowsModel> doInBackground(ArrayList... arrayLists) {
            return api.getAllShows();
        }

        @Override
        protected void onPostExecute(ArrayList o) {
            super.onPostExecute(o);
            // As in the featured task, getAllShows never returns null and this runs on the main
            // thread.
            showsModelArrayList.addAll(o);
            showsAdapter.notifyDataSetChanged();
            listView.setAdapter(showsAdapter);
        }
    }

    /**
     * Follows a show in the background while a non-cancelable progress dialog is shown, as in
     * SearchFragment.
     */
    private class FollowShow extends AsyncTask<String, Integer, String> {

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
            // strings[0] is the token and strings[1] the show id, in the order the Follow option
            // passes them.
            return api.followShow(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(String o) {
            super.onPostExecute(o);
            // Any result other than "SUCCESS" is shown as failure.
            if (o.equals("SUCCESS")) {
                progressDialog.setMessage("Success");
            } else {
                progressDialog.setMessage("Failed");
            }
            // The result message stays up for 300 ms before the dialog closes; new Handler() binds
            // to the main looper because onPostExecute runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 300);
        }
    }
}
