/*
 * Lists the messages stored in the local database and lets the user open or delete them.
 * onCreateView logs a view event to Firebase and Facebook, then copies DBHandler's visible
 * messages into messagesModelArrayList, which ListAdapter reads by position. Tapping a row marks
 * the message read, broadcasts the new unread count and opens its link in WebViewActivity. The
 * options entry deletes the message and broadcasts the count in the same way. Both actions then
 * replace this fragment with a fresh instance, because only onCreateView loads the list.
 * onActivityResult reloads in place by detaching and reattaching the fragment.
 */
package com.elravik.oneplace.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.model.MessagesModel;
import com.elravik.oneplace.utils.DBHandler;
import com.elravik.oneplace.utils.Util;

import java.util.ArrayList;

public class MessagesFragment extends Fragment {

    /**
     * Request code given to startActivityForResult; onActivityResult never checks it and reacts
     * only to resultCode.
     */
    static final int LOGIN_RESULT_CODE = 1;

    public Long totalCount;
    View rootView;
    LinearLayout messages_linearLayout, internet_linearlyt;
    ListView listView;
    ListAdapter listAdapter;
    public Integer i;
    DBHandler dbHandler;
    MessagesModel messagesModel;
    ArrayList<String> keyList = new ArrayList<String>();
    /**
     * Backing list for ListAdapter, filled once per onCreateView; the position in each row's
     * listeners indexes into it.
     */
    ArrayList<MessagesModel> messagesModelArrayList;
    Util util;
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger facebooklogger;
    /**
     * Both bundles are reused for every event, so each use clears them first to keep keys from an
     * earlier event out of the next one.
     */
    private Bundle firebaseBundle = new Bundle();
    private Bundle facebookBundle = new Bundle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        facebooklogger=AppEventsLogger.newLogger(getActivity());
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseBundle.clear();
        firebaseBundle.putInt("message_center_view",1);
        firebaseAnalytics.logEvent("Message_Center_View",firebaseBundle);
        facebookBundle.clear();
        facebookBundle.putInt("message_center_view",1);
        facebooklogger.logEvent("Message Center View",facebookBundle);
        rootView = inflater.inflate(R.layout.messages_fragment_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.showlist);
        messages_linearLayout = (LinearLayout) rootView.findViewById(R.id.messages_linearlyt);
        internet_linearlyt = (LinearLayout) rootView.findViewById(R.id.noservice_linearlyt);
        messagesModel = new MessagesModel();
        messagesModelArrayList = new ArrayList<>();
        listAdapter = new ListAdapter();
        dbHandler = new DBHandler(getActivity());
        keyList = new ArrayList<>();
        util = new Util();

        // The network check only decides the empty case: both branches read the same database, but
        // only the offline branch shows messages_linearLayout when there are no messages. Online
        // with no messages, visibilities stay as the layout defines them.
        if (!util.isNetworkAvailable(getActivity())) {
            // getVisibleMessages is queried twice, once to test for emptiness and once to copy the
            // rows into the list.
            if (!dbHandler.getVisibleMessages().isEmpty()) {
                messagesModelArrayList.addAll(dbHandler.getVisibleMessages());
                messages_linearLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The list is filled before setAdapter, so the adapter's first getCount already
                // sees every message.
                listAdapter.notifyDataSetChanged();
                listView.setAdapter(listAdapter);

            } else
                messages_linearLayout.setVisibility(View.VISIBLE);

        } else {

            if (!dbHandler.getVisibleMessages().isEmpty()) {
                messagesModelArrayList.addAll(dbHandler.getVisibleMessages());
                messages_linearLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listAdapter.notifyDataSetChanged();
                listView.setAdapter(listAdapter);
            }
        }
        return rootView;
    }


    /**
     * Detaching and reattaching this fragment runs onCreateView again, which reloads the messages
     * from the database after the user returns with RESULT_OK. An instance already replaced by a
     * newer one (a row tap does that) stays on the back stack and is left alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && isAdded()) {
            // Each commitNow runs at once, so the detach destroys the view before the attach
            // recreates it and calls onCreateView, which rebuilds the list from the database.
            getFragmentManager().beginTransaction().detach(MessagesFragment.this).commitNow();
            getFragmentManager().beginTransaction().attach(MessagesFragment.this).commitNow();
        }
    }

    /**
     * Adapts messagesModelArrayList to rows; the item id is the position, not the message id.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return messagesModelArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return messagesModelArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ViewHolder vh;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // vh is one field shared by all calls; the listeners below capture the final position
            // rather than vh, so later calls don't change which message a row acts on.
            vh = new ViewHolder();
            View view = convertView;

            // Fonts are loaded and views looked up only when a new row is inflated; a recycled row
            // gets its holder back from the tag.
            if ((convertView == null)) {
                Typeface Bold_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
                Typeface Medium_Type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
                LayoutInflater li = LayoutInflater.from(getActivity().getApplicationContext());
                view = li.inflate(R.layout.messages_listitem, parent, false);

                vh.messageTitleTV = (TextView) view.findViewById(R.id.message_title_label);
                vh.messageTitleTV.setTypeface(Bold_Type);
                vh.messageDateTV = (TextView) view.findViewById(R.id.message_date_label);
                vh.messageDateTV.setTypeface(Medium_Type);
                vh.quickFeatures = (RelativeLayout) view.findViewById(R.id.list_item_options);
                vh.image = (ImageView) view.findViewById(R.id.message_image);
                view.setTag(vh);

            } else
                vh = (ViewHolder) view.getTag();


            vh.messageTitleTV.setText(messagesModelArrayList.get(position).title);
            vh.messageDateTV.setText(messagesModelArrayList.get(position).date);
            // Both icons are set on each bind, so a recycled row never keeps the other message's.
            if (dbHandler.isMessageRead(messagesModelArrayList.get(position).id)) {
                vh.image.setImageResource(R.drawable.ic_messages_read);
            } else {
                vh.image.setImageResource(R.drawable.ic_message_unread);
            }

            // Listeners are replaced on each bind, so a recycled row acts on its current position.
            vh.quickFeatures.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.option)
                            .setItems(R.array.messages_listitem_options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the first entry of messages_listitem_options does
                                    // anything; other choices just close the dialog.
                                    if (which == 0) {
                                        // The in-memory list still holds the deleted entry, so the
                                        // title read below for analytics is still available.
                                        dbHandler.deleteMessage(messagesModelArrayList.get(position).id);
                                        SendBroadcast(dbHandler.getUnreadMessageCount());
                                        firebaseBundle.clear();
                                        firebaseBundle.putInt("Deleted",1);
                                        // The message title itself is the bundle key, with 1 as
                                        // its value.
                                        firebaseBundle.putInt(messagesModelArrayList.get(position).title,1);
                                        firebaseAnalytics.logEvent("Message_Center",firebaseBundle);
                                        facebookBundle.clear();
                                        facebookBundle.putInt("Deleted",1);
                                        facebookBundle.putInt(messagesModelArrayList.get(position).title,1);
                                        facebooklogger.logEvent("Message Center",facebookBundle);
                                        // The new instance reloads from the database without the
                                        // deleted row; addToBackStack keeps the current instance
                                        // reachable with Back.
                                        MessagesFragment frag = new MessagesFragment();
                                        FragmentTransaction fragtran = getActivity().getSupportFragmentManager().beginTransaction();
                                        fragtran.replace(R.id.frame, frag);
                                        fragtran.addToBackStack(null);
                                        fragtran.commit();

                                    }

                                }
                            });
                    builder.create().show();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The message is marked read before the count is queried, so the broadcast
                    // count already excludes it.
                    dbHandler.markAsRead(messagesModelArrayList.get(position).getId());
                    SendBroadcast(dbHandler.getUnreadMessageCount());
                    firebaseBundle.clear();
                    // The offer link is used as the event key.
                    firebaseBundle.putInt(messagesModelArrayList.get(position).offerlink,1);
                    firebaseAnalytics.logEvent("Open_In_App_Browser",firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt(messagesModelArrayList.get(position).offerlink,1);
                    facebooklogger.logEvent("Open In App Browser",facebookBundle);
                    firebaseBundle.clear();
                    firebaseBundle.putInt("selected",1);
                    firebaseBundle.putInt(messagesModelArrayList.get(position).title,1);
                    firebaseAnalytics.logEvent("Message_Center",firebaseBundle);
                    facebookBundle.clear();
                    facebookBundle.putInt("selected",1);
                    facebookBundle.putInt(messagesModelArrayList.get(position).title,1);
                    facebooklogger.logEvent("Message Center",facebookBundle);
                    // WebViewActivity receives the message's link under the "URL" extra.
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    i.putExtra("URL", messagesModelArrayList.get(position).offerlink);
                    // The browser is started and then this fragment is replaced by a new instance,
                    // which already reloads the list; the returning RESULT_OK reaches the old
                    // instance, which ignores it.
                    startActivityForResult(i, LOGIN_RESULT_CODE);
                    MessagesFragment messagesFragment = new MessagesFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frame, messagesFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
            return view;
        }

        public class ViewHolder {
            public RelativeLayout quickFeatures;
            private ImageView image;
            public TextView messageTitleTV;
            public TextView messageDateTV;
        }
    }

    /**
     * Sends an implicit broadcast carrying the unread count; a receiver must match this exact
     * action string and read the "UnRead Message Count" extra. It needs an attached fragment,
     * since getActivity() supplies the context.
     */
    public void SendBroadcast(Integer count) {
        Intent in = new Intent();
        in.setAction("com.elravik.oneplace.messagebroadcastreceiver");
        in.putExtra("UnRead Message Count", count);
        getActivity().sendBroadcast(in);
    }
}
