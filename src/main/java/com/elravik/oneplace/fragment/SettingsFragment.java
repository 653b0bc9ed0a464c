/*
 * Builds the settings screen: it inflates the layout, shows labels and version text that depend on
 * the stored login state, and wires click handlers that open web pages in WebViewActivity, the
 * store listing, or an invite flow. Most handlers first log paired events to Firebase and Facebook
 * through two shared bundles that are cleared before each event. Views are bound in onCreateView
 * and get listeners in onViewCreated, so that order must hold. When a started activity returns
 * RESULT_OK, the fragment detaches and reattaches itself, which rebuilds the view and re-reads the
 * login state.
 */
package com.elravik.oneplace.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.activity.WebViewActivity;
import com.elravik.oneplace.utils.OPDatastore;

public class SettingsFragment extends Fragment {
  View rootView;
  TextView registerForgot, termsOfService, logInOrOut, contactUs, version, rate, share, privacy;
  OPDatastore mDatastore;
  /**
   * Cached copy of the datastore's login state, refreshed by populateViews. The log-in/out handler
   * reads it to choose between a logout dialog and the sign-in page.
   */
  private boolean loggedIn = false;
  private String appVersionName;
  private int appVersionCode;
  /**
   * The sign-in pages are started with request code 1 and the invite with this one.
   * onActivityResult does not check the code, so any RESULT_OK triggers the refresh.
   */
  private static final int REQUEST_INVITE = 0;
  private FirebaseAnalytics firebaseAnalytics;
  private AppEventsLogger facebooklogger;
  /**
   * Reused by every event. Each use clears it first, so keys from an earlier event are not sent
   * with the next.
   */
  private Bundle firebaseBundle = new Bundle();
  private Bundle facebookBundle = new Bundle();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Runs on every view creation, including the rebuild done by onActivityResult, so the view
    // event is logged again after each refresh.
    facebooklogger = AppEventsLogger.newLogger(getActivity());
    firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

    //log firebase
    firebaseBundle.clear();
    firebaseBundle.putInt("settings_view", 1);
    firebaseAnalytics.logEvent("Setting_View", firebaseBundle);

    //log facebook
    facebookBundle.clear();
    facebookBundle.putInt("settings_view", 1);
    facebooklogger.logEvent("Settings View", facebookBundle);


    rootView =  inflater.inflate(R.layout.settings_fragment, container, false);

    registerForgot = (TextView)rootView.findViewById(R.id.register_forgot);

    termsOfService = (TextView)rootView.findViewById(R.id.terms_of_service);

    logInOrOut = (TextView)rootView.findViewById(R.id.log_in_out);

    contactUs = (TextView)rootView.findViewById(R.id.contact_us);

    version = (TextView)rootView.findViewById(R.id.version);

    rate = (TextView)rootView.findViewById(R.id.rate);

    share = (TextView)rootView.findViewById(R.id.share);

    privacy = (TextView)rootView.findViewById(R.id.privacy_options);

    mDatastore = new OPDatastore(getActivity());

    // populateViews works only on the fields bound above. At this point getView() has nothing to
    // return yet, because rootView is returned below.
    populateViews(getView());

    return rootView;
  }

  private void populateViews(View view){
    // Re-reads the stored state on every call. So logout's own reset of loggedIn is replaced by
    // whatever the datastore now reports.
    loggedIn = mDatastore.isLoggedIn();
    if(loggedIn){
      registerForgot.setVisibility(View.VISIBLE);
      registerForgot.setText(getString(R.string.forgot_password_settings));
      logInOrOut.setText(getString(R.string.log_out));
    } else {
      registerForgot.setVisibility(View.GONE);
      logInOrOut.setText(getString(R.string.log_in));
    }
    // The package info is fetched twice, once for each value. If the lookup throws, both fields
    // keep their last values, which are null and 0 before any successful lookup, and those values
    // are formatted below.
    try {
      appVersionName =
              getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
      appVersionCode =
              getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
    }catch (PackageManager.NameNotFoundException e){}

    // The name and code are passed as format arguments. For example, name "1.2" and code 12 both
    // fill version_text's placeholders.
    version.setText(getString(R.string.version_text, appVersionName, appVersionCode));

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Relies on the TextView fields bound in onCreateView, which runs before this callback.
    registerForgot.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //log firebase
        firebaseBundle.clear();
        // The sign-in URL is logged as the bundle key with value 1, followed by a separate sign-in
        // attempt event. The logout-button path repeats this same sequence.
        firebaseBundle.putInt("http://www.app-site.example/account/sign-in?", 1);
        firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt("http://www.app-site.example/account/sign-in?", 1);
        facebooklogger.logEvent("Open In App Browser", facebookBundle);


        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt("settings_view", 1);
        firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt("settings_view", 1);
        facebooklogger.logEvent("Sign In Attempt", facebookBundle);
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", getString(R.string.forgot_pass_url));
        // Started from the fragment with request code 1, so the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(intent, 1);
      }
    });

    termsOfService.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt(getString(R.string.tos_url), 1);
        firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt(getString(R.string.tos_url), 1);
        facebooklogger.logEvent("Open In App Browser", facebookBundle);

        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", getString(R.string.tos_url));
        // Started through the activity rather than the fragment, so no result comes back to
        // onActivityResult here.
        getActivity().startActivity(intent);
      }
    });

    contactUs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt(getString(R.string.contact_url), 1);
        firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt(getString(R.string.contact_url), 1);
        facebooklogger.logEvent("Open In App Browser", facebookBundle);

        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt("settings_view", 1);
        firebaseAnalytics.logEvent("Contact_Us", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt("settings_view", 1);
        facebooklogger.logEvent("Contact Us", facebookBundle);
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", getString(R.string.contact_url));
        getActivity().startActivity(intent);
      }
    });

    rate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt("settings_view", 1);
        firebaseAnalytics.logEvent("Rate_App", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt("settings_view", 1);
        facebooklogger.logEvent("Rate App", facebookBundle);
        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // If no installed app handles the market scheme, the same listing is opened as a web URL
        // instead.
        try {
          startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
          startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
        }
      }
    });

    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        //log firebase
        firebaseBundle.clear();
        firebaseBundle.putInt("settings_view", 1);
        firebaseAnalytics.logEvent("Share_App", firebaseBundle);

        //log facebook
        facebookBundle.clear();
        facebookBundle.putInt("settings_view", 1);
        facebooklogger.logEvent("Share App", facebookBundle);
        // The invite result comes back with REQUEST_INVITE. Because onActivityResult ignores the
        // request code, a RESULT_OK here also rebuilds the fragment.
        Intent intent = new AppInviteInvitation.IntentBuilder("Share Listenwell")
                .setMessage("Check out this great app called Listenwell by Sample Media Group!")
                .setDeepLink(Uri.parse("http://www.app-site.example"))
                .setCallToActionText("Open")
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
      }
    });

    // Unlike the other links, this one logs no analytics events.
    privacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", getString(R.string.ccpa_url));
        getActivity().startActivity(intent);
      }
    });

    logInOrOut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // When logged in, the user must confirm before logging out, and the negative button only
        // dismisses the dialog. When logged out, the tap follows the same path as registerForgot
        // and opens the forgot_pass_url page with request code 1.
        if(loggedIn){
          new AlertDialog.Builder(getActivity())
                  .setTitle(getString(R.string.are_you_sure))
                  .setMessage(getString(R.string.you_will_be_logged_out))
                  .setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      logout();
                    }})
                  .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                    }
                  }).create().show();
        } else {
          //log firebase
          firebaseBundle.clear();
          firebaseBundle.putInt("http://www.app-site.example/account/sign-in?", 1);
          firebaseAnalytics.logEvent("Open_In_App_Browser", firebaseBundle);

          //log facebook
          facebookBundle.clear();
          facebookBundle.putInt("http://www.app-site.example/account/sign-in?", 1);
          facebooklogger.logEvent("Open In App Browser", facebookBundle);


          //log firebase
          firebaseBundle.clear();
          firebaseBundle.putInt("settings_view", 1);
          firebaseAnalytics.logEvent("Sign_In_Attempt", firebaseBundle);

          //log facebook
          facebookBundle.clear();
          facebookBundle.putInt("settings_view", 1);
          facebooklogger.logEvent("Sign In Attempt", facebookBundle);
          Intent intent = new Intent(getActivity(), WebViewActivity.class);
          intent.putExtra("URL", getString(R.string.forgot_pass_url));
          startActivityForResult(intent, 1);
        }
      }
    });

  }

  /**
   * Clears the stored login by passing null, then redraws the labels. The redraw hides
   * registerForgot and switches the button text to log in, without recreating the view.
   */
  private void logout(){
    mDatastore.setLoggedIn(null);
    loggedIn = false;
    populateViews(getView());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Detaching and then attaching destroys and recreates the view, so onCreateView and
    // onViewCreated run again. That rebinds the views, re-reads the login state and reattaches the
    // listeners. commitNow runs each transaction at once, which keeps the detach ahead of the
    // attach.
    if(resultCode == Activity.RESULT_OK){
      getFragmentManager()
              .beginTransaction()
              .detach(this)
              .commitNow();
      getFragmentManager()
              .beginTransaction()
              .attach(this)
              .commitNow();
    }

  }
}
