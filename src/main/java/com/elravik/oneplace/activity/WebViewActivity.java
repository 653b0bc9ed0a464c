/*
 * Shows a URL in an in-app WebView and watches page loads for a sign-in hand-off. onCreate logs an
 * open event to Firebase and Facebook, then loads the "URL" extra with JavaScript and DOM storage
 * on and a fixed user agent. When a finished page with the same scheme and host as the
 * forgot_pass_url string contains a userToken parameter, the token goes to OPDatastore, a
 * background task copies the user's profile into the datastore, and the activity returns RESULT_OK
 * and closes.
 */
package com.elravik.oneplace.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elravik.oneplace.R;
import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.model.UserInfoModel;
import com.elravik.oneplace.utils.OPDatastore;

import java.util.ArrayList;

public class WebViewActivity extends AppCompatActivity{
    private WebView webView;
    private String url;
    /**
     * Replaces the WebView's default user agent for every request made from this screen.
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19";
    ArrayList<UserInfoModel> userInfoModelArrayList;
    OneplaceApi api;
    OPDatastore opDatastore;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);


        //Facebook analytics
        facebooklogger = AppEventsLogger.newLogger(this);

        //Firebase analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);



        //Register event for Firebase
        firebaseBundle.clear();
        firebaseBundle.putInt("open_in_app_browser", 1);
        firebaseAnalytics.logEvent("In_App_Browser_View", firebaseBundle);

        //Register event for Facebook
        facebookBundle.clear();
        facebookBundle.putInt("open_in_app_browser", 1);
        facebooklogger.logEvent("In App Browser View", facebookBundle);



        api = new OneplaceApi();

        userInfoModelArrayList = new ArrayList<>();

        // Shown while each page loads; not cancelable, so back or an outside touch cannot dismiss
        // it before onPageFinished does.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        opDatastore = new OPDatastore(this);


        webView = (WebView) this.findViewById(R.id.webView);

        // Without extras no settings are applied and nothing loads; the client below is still
        // attached.
        if(this.getIntent().getExtras()!=null){
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearCache(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUserAgentString(USER_AGENT);
            url = this.getIntent().getExtras().getString("URL");
            webView.loadUrl(url);

        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String web) {
                super.onPageFinished(view, web);
                progressDialog.dismiss();

                try{

                    // Only the sign-in site's own pages may hand over a token.
                    Uri uri = Uri.parse(web);
                    Uri signInSite = Uri.parse(getString(R.string.forgot_pass_url));
                    // Matching scheme and host against the configured URL keeps a userToken
                    // parameter on another site from being accepted: ?userToken=abc on the sign-in
                    // host stores abc, the same query on a different host is ignored.
                    if(web.contains("userToken=") && signInSite.getScheme().equals(uri.getScheme())
                            && signInSite.getHost().equals(uri.getHost())) {

                        String userToken = uri.getQueryParameter("userToken");
                        opDatastore.setToken(userToken);
                        opDatastore.setLoggedIn(userToken);



                        // Started before finish(); the AsyncTask is not bound to this activity's
                        // lifecycle, so the profile is still written after the screen closes.
                        new GetUserInfoAsyncTask().execute(userInfoModelArrayList);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result", "Message from login");
                        // RESULT_OK with a "result" extra tells the activity that started this one
                        // for a result that sign-in succeeded.
                        setResult(RESULT_OK ,returnIntent);
                        finish();

                        Toast.makeText(WebViewActivity.this, "SIGNED IN", Toast.LENGTH_LONG).show();

                        //Register event for Firebase
                        firebaseBundle.clear();
                        firebaseBundle.putInt("open_in_app_browser", 1);
                        firebaseAnalytics.logEvent("Sign_In_Success", firebaseBundle);

                        //Register event for Facebook
                        facebookBundle.clear();
                        facebookBundle.putInt("open_in_app_browser", 1);
                        facebooklogger.logEvent("Sign In Success", facebookBundle);


                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }

        });



    }


    private void playaudio(String name) {

        // getIdentifier searches raw resources by name and yields 0 when none matches, in which
        // case nothing plays.
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        Log.v("name of file","" +name);
        Log.v("id of file","" +id);
        if (id != 0) {
            MediaPlayer mp = MediaPlayer.create(getBaseContext(), id);
            mp.setVolume(0.9f, 0.9f);
            mp.start();
        }
    }

    /**
     * Fetches the signed-in user's profile off the main thread; the parameter array is ignored and
     * the token is read from OPDatastore instead.
     */
    private class GetUserInfoAsyncTask extends AsyncTask<ArrayList, Integer, ArrayList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList doInBackground(ArrayList... voids) {

            // Runs on a worker thread and reads the token stored just before execute() was called.
            return api.getUserInfo(opDatastore.getToken());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // Runs on the main thread; a null or empty result leaves the stored email and names
            // unchanged.
            if(arrayList != null){
                if(!arrayList.isEmpty()) {
                    userInfoModelArrayList.addAll(arrayList);

                    opDatastore.setEmail(userInfoModelArrayList.get(0).emailAddress);
                    opDatastore.setFirstName(userInfoModelArrayList.get(0).firstName);
                    opDatastore.setLastName(userInfoModelArrayList.get(0).lastName);

                }
            }
        }
    }

    //Firebase
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Field initializers run at construction, before onCreate, so this bundle exists when onCreate
     * first clears it even though it is declared last.
     */
    private Bundle firebaseBundle = new Bundle();

    //facebook
    private AppEventsLogger facebooklogger;
    private Bundle facebookBundle = new Bundle();
}
