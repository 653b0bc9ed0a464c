/*
 * Decides once per view creation, from OPDatastore.isLoggedIn, whether to request the followed
 * shows. The request runs in a background task that adds its answer to the list FollowingAdapter
 * reads, then chooses between the list and the empty text. The two views are always toggled as a
 * pair, so exactly one is visible. Row taps replace the activity's frame with
 * MinistryDetailFragment and push this tab on the back stack. View and selection events are logged
 * to Firebase Analytics and Facebook app events through two reused bundles.
 */
package com.elravik.oneplace.fragment;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.utils.OPDatastore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Second tab: the shows the signed-in user follows, fetched in the background. A row opens the
 * show's details. Without a sign-in nothing is fetched and an empty-state text is shown instead.
 */
public class FollowingFragment extends Fragment {

    View rootView;
    ListView listView;
    TextView emptyTV;
    FollowingAdapter followingAdapter;
    /**
     * Backing list of FollowingAdapter, new on each onCreateView and filled only by
     * FollowingShowsAsync.onPostExecute.
     */
    ArrayList<FollowModel> followModelArrayList;
    OneplaceApi api;
    OPDatastore opDatastore;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        facebooklogger = AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseBundle.clear();
        firebaseBundle.putInt("following_view", 1);
        firebaseAnalytics.logEvent("Following_View", firebaseBundle);
        facebookBundle.clear();
        facebookBundle.putInt("following_view", 1);
        facebooklogger.logEvent("Following View", facebookBundle);
        rootView = inflater.inflate(R.layout.following_fragment, container, false);
        listView = (ListView) rootView.findViewById(R.id.followinglist);
        emptyTV = (TextView) rootView.findViewById(R.id.following_empty_text);
        followModelArrayList = new ArrayList<>();
        api = new OneplaceApi();
        opDatastore = new OPDatastore(getActivity());
        followingAdapter = new FollowingAdapter();
        // Attached before any request so the list view has an adapter, with zero rows, while the
        // request runs.
        listView.setAdapter(followingAdapter);

        if (opDatastore.isLoggedIn()) {
            // Both views are set before the request, so the empty list is what shows while it
            // loads.
            emptyTV.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The passed list is not used by the task; results are added in onPostExecute on the
            // main thread.
            new FollowingShowsAsync().execute(followModelArrayList);
        } else {
            // Nothing can be listed until the user signs in from the Settings tab.
            listView.setVisibility(View.GONE);
            emptyTV.setText(R.string.following_empty_signed_out);
            emptyTV.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Reads followModelArrayList directly; item ids are positions.
     */
    public class FollowingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return followModelArrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return followModelArrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private ViewHolder vh;

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A fresh holder each call, kept only when a row is inflated; a recycled row uses the
            // holder stored in its tag.
            vh = new ViewHolder();
            View v = view;
            if (v == null) {
                Typeface Bold_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

                Typeface Medium_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

                LayoutInflater li = LayoutInflater.from(getActivity().getApplicationContext());
                v = li.inflate(R.layout.following_listitem, viewGroup, false);
                vh.showImage = (ImageView) v.findViewById(R.id.video_image);
                vh.titleTV = (TextView) v.findViewById(R.id.title_label);
                vh.titleTV.setTypeface(Bold_Type);
                vh.hostNameTV = (TextView) v.findViewById(R.id.host_label);
                vh.hostNameTV.setTypeface(Medium_Type);

                v.setTag(vh);

            } else
                vh = (ViewHolder) v.getTag();

            // Image, texts and click listener are set on every call because a recycled row may
            // have shown a different show.
            Picasso.with(getActivity()).load(followModelArrayList.get(i).imageUrl).into(vh.showImage);
            vh.titleTV.setText(followModelArrayList.get(i).title);
            vh.hostNameTV.setText(followModelArrayList.get(i).hostName);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firebaseBundle.clear();
                    // The show title is the key with value 1, as in the other tabs.
                    firebaseBundle.putInt(followModelArrayList.get(i).title, 1);
                    firebaseAnalytics.logEvent("Following_Selected", firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt(followModelArrayList.get(i).title, 1);
                    facebooklogger.logEvent("Following Selected", facebookBundle);
                    MinistryDetailFragment ministryDetailFragment = new MinistryDetailFragment();
                    Bundle bundle = new Bundle();
                    // Passed by numeric id under "SHOWID", the same key AllMinistriesFragment
                    // uses. addToBackStack lets Back return here, which rebuilds the view and
                    // fetches again.
                    bundle.putInt("SHOWID", followModelArrayList.get(i).showId);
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
        }
    }

    /**
     * Fetches the shows the user follows with the stored token; an empty answer shows the
     * "not following" text.
     */
    private class FollowingShowsAsync extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected ArrayList<FollowModel> doInBackground(ArrayList... arrayLists) {
            // The token is read when the task runs, and "default" asks for the order in which
            // shows were followed. Any failure also gives an empty list, so it ends in the
            // none-followed text rather than an error.
            return api.getShowsUserFollowing(opDatastore.getToken(), "default");
        }

        @Override
        protected void onPostExecute(ArrayList o) {
            super.onPostExecute(o);
            // Adds without clearing; each view gets a new list and starts one task, so rows are
            // not doubled.
            followModelArrayList.addAll(o);
            followingAdapter.notifyDataSetChanged();
            listView.setAdapter(followingAdapter);
            if (followModelArrayList.isEmpty()) {
                listView.setVisibility(View.GONE);
                // A different text from the signed-out case, so the user can tell "no follows"
                // apart from "not signed in".
                emptyTV.setText(R.string.following_empty_none);
                emptyTV.setVisibility(View.VISIBLE);
            } else {
                emptyTV.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }
}
