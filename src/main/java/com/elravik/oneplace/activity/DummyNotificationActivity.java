/*
 * Routes an incoming launch to MainActivity: it reads the "show" and "episode" string extras,
 * forwards whichever is present in a new intent and finishes, so this screen never stays up. With
 * no extras, MainActivity starts plain.
 */
package com.elravik.oneplace.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elravik.oneplace.R;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.IndividualEpisodeModel;
import com.elravik.oneplace.model.IndividualShowModel;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

public class DummyNotificationActivity extends AppCompatActivity{

    ArrayList<IndividualEpisodeModel> showList_episodes = new ArrayList<IndividualEpisodeModel>();
    ArrayList<IndividualShowModel> showList = new ArrayList<IndividualShowModel>();
    OneplaceApi api;
    String deeplink_action;
    String deeplink_slug;
    private AVLoadingIndicatorView avi;
    private String TAG="DummyActivity";
    String episodeIdValue;
    String showIdValue;
    Object epIdValue;
    String dl_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
        this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        api = new OneplaceApi();

        // getExtras() is null when the launching intent carries no extras; both ids then stay null
        // and only the last branch runs.
        if (this.getIntent().getExtras() != null) {
            showIdValue = this.getIntent().getExtras().getString("show");
            episodeIdValue = this.getIntent().getExtras().getString("episode");

        }

        if (showIdValue != null) {

            Intent showIntent = new Intent(this, MainActivity.class);
            showIntent.putExtra("show", showIdValue);
            // If MainActivity already runs in this task, CLEAR_TOP closes every activity above it
            // before the show id is delivered.
            showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(showIntent);
            finish();

        }

        // Checked independently of the show branch: when both extras are set, MainActivity is
        // started once for each.
        if (episodeIdValue != null) {

            Intent episodeIntent = new Intent(this, MainActivity.class);
            episodeIntent.putExtra("episode", episodeIdValue);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(episodeIntent);
            finish();

        }

        // With neither a show nor an episode to route to, the app opens as usual.
        if (showIdValue == null && episodeIdValue == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }



    }





}
