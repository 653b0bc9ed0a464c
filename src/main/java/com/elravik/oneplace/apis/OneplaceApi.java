package com.elravik.oneplace.apis;

import com.elravik.oneplace.model.DeeplinkValidateModel;
import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.IndividualEpisodeModel;
import com.elravik.oneplace.model.IndividualShowModel;
import com.elravik.oneplace.model.IndividualShow_EpisodesModel;
import com.elravik.oneplace.model.MoreArchivesModel;
import com.elravik.oneplace.model.SearchShowsModel;
import com.elravik.oneplace.model.SearchShowsResultsModel;
import com.elravik.oneplace.model.ShowsModel;
import com.elravik.oneplace.model.UserInfoModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the app's web API. Every call blocks, so screens make it from a background task.
 * A refused or failed request gives an empty list or a word other than "SUCCESS", never null.
 * The signed-in user's token goes in an "Authorization: Bearer" header.
 */
public class OneplaceApi {

    public static final String DEFAULT_URL = "http://api.ministry-app.example/v1/";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    /**
     * Applies to connecting and to each read separately, so one call can block for longer than 15
     * seconds in all.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new Gson();

    /**
     * The show as a list of one. n is the caller's UTC offset in hours, sent on as "tz"; the
     * server writes friendly stream times in it.
     */
    public ArrayList<IndividualShowModel> showIndividual(String idOrSlug, int n) {
        // The server answers with one object. It comes back as a list of one, or an empty list
        // when the request fails or the body is not that object.
        return one(request("GET", "shows/" + enc(idOrSlug) + "?tz=" + n, null), IndividualShowModel.class);
    }

    /**
     * The show's newest episodes, newest first.
     */
    public ArrayList<IndividualShow_EpisodesModel> showIndividualEpisodes(String idOrSlug, int n) {
        return list(request("GET", "shows/" + enc(idOrSlug) + "/episodes?tz=" + n, null),
                new TypeToken<ArrayList<IndividualShow_EpisodesModel>>() {}.getType());
    }

    public ArrayList<IndividualEpisodeModel> episodeIndividual(int episodeId) {
        return one(request("GET", "episodes/" + episodeId, null), IndividualEpisodeModel.class);
    }

    /**
     * One page of the show's episodes, newest first.
     */
    public ArrayList<MoreArchivesModel> moreArchives(Integer showId, int offset, int limit) {
        // A null showId encodes to an empty segment, giving "shows//archives", which matches no
        // show.
        return list(request("GET", "shows/" + enc(showId) + "/archives?offset=" + offset + "&limit=" + limit, null),
                new TypeToken<ArrayList<MoreArchivesModel>>() {}.getType());
    }

    public ArrayList<SearchShowsResultsModel> searchShows(String query) {
        ArrayList<SearchShowsResultsModel> results = new ArrayList<>();
        // The search answer is a single object that wraps the result list. Its results are copied
        // out, so a missing page or a null list both give an empty list.
        ArrayList<SearchShowsModel> page = one(request("GET", "search/shows?q=" + enc(query), null), SearchShowsModel.class);
        if (!page.isEmpty() && page.get(0).resultsModel != null) {
            results.addAll(page.get(0).resultsModel);
        }
        return results;
    }

    public ArrayList<ShowsModel> getAllShows() {
        return list(request("GET", "shows", null), new TypeToken<ArrayList<ShowsModel>>() {}.getType());
    }

    public ArrayList<ShowsModel> getFeaturedShows() {
        return list(request("GET", "shows/featured", null), new TypeToken<ArrayList<ShowsModel>>() {}.getType());
    }

    /**
     * The shows the user follows; order is "default" (order followed) or "title".
     */
    public ArrayList<FollowModel> getShowsUserFollowing(String token, String order) {
        return list(request("GET", "user/follows?order=" + enc(order), token),
                new TypeToken<ArrayList<FollowModel>>() {}.getType());
    }

    public ArrayList<UserInfoModel> getUserInfo(String token) {
        return one(request("GET", "user", token), UserInfoModel.class);
    }

    /**
     * "true" when the slug names a show, otherwise "false".
     */
    public String deeplinkValidate(String slug) {
        ArrayList<DeeplinkValidateModel> result = one(request("GET", "deeplinks/validate?slug=" + enc(slug), null),
                DeeplinkValidateModel.class);
        // The flag is compared without regard to case. A failed request, a missing field or any
        // other word gives "false".
        return !result.isEmpty() && "true".equalsIgnoreCase(result.get(0).isValid) ? "true" : "false";
    }

    public String followShow(String token, String showId) {
        return status(request("POST", "user/follows/" + enc(showId), token));
    }

    public String unfollowShow(String token, String showId) {
        return status(request("DELETE", "user/follows/" + enc(showId), token));
    }

    public String addPlaylistEpisode(String token, String episodeId, String episodeType) {
        // A null type leaves the query off entirely. An empty type still sends "?episodeType="
        // with no value.
        String type = episodeType == null ? "" : "?episodeType=" + enc(episodeType);
        return status(request("POST", "user/playlist/" + enc(episodeId) + type, token));
    }

    public String streamHit(Integer episodeId) {
        return status(request("POST", "hits/stream/" + enc(episodeId), null));
    }

    public String streamHitLive(Integer liveStreamId) {
        return status(request("POST", "hits/live/" + enc(liveStreamId), null));
    }

    public String downloadHit(Integer episodeId) {
        return status(request("POST", "hits/download/" + enc(episodeId), null));
    }

    /**
     * The base address, read on every call so a test can point the app at a stand-in server.
     */
    private static String baseUrl() {
        String url = System.getProperty("oneplace.api.url", DEFAULT_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The body of a 2xx answer, or null when the server refuses or cannot be reached.
     */
    private String request(String method, String path, String token) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // POSTs carry no body. The length is fixed at zero so nothing is sent chunked, and the
            // empty stream is closed before the response code is read.
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            // Only a 2xx answer counts. Any other code, including a redirect that was not
            // followed, is treated like a failure to connect.
            if (code < 200 || code > 299) {
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including early returns and errors, so no connection is left
            // open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return output.toString("UTF-8");
        } finally {
            // The stream is closed even when a read throws.
            input.close();
        }
    }

    private <T> ArrayList<T> one(String body, Class<T> type) {
        ArrayList<T> result = new ArrayList<>();
        try {
            // Gson returns null for an empty body or a JSON null. Both give an empty list rather
            // than a list holding null.
            T item = body == null ? null : gson.fromJson(body, type);
            if (item != null) {
                result.add(item);
            }
        } catch (RuntimeException e) {
            // Not the expected JSON: treated as a failed request.
        }
        return result;
    }

    private <T> ArrayList<T> list(String body, Type type) {
        ArrayList<T> result = new ArrayList<>();
        try {
            // An empty body, JSON null or a non-array body gives an empty list. The caller's list
            // is never the one Gson returned.
            ArrayList<T> items = body == null ? null : gson.<ArrayList<T>>fromJson(body, type);
            if (items != null) {
                result.addAll(items);
            }
        } catch (RuntimeException e) {
            // Not the expected JSON: treated as a failed request.
        }
        return result;
    }

    /**
     * The word of a {"status": ...} answer, or FAILURE.
     */
    private String status(String body) {
        try {
            Status status = body == null ? null : gson.fromJson(body, Status.class);
            // The server's word is passed on as it stands. Callers compare it with SUCCESS, and a
            // missing field counts as FAILURE.
            return status != null && status.status != null ? status.status : FAILURE;
        } catch (RuntimeException e) {
            return FAILURE;
        }
    }

    /**
     * URL-encodes a path segment or query value; null becomes empty, which no resource matches.
     */
    private static String enc(Object value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder form-encodes a space as "+", which in a path means a literal plus, so it
            // becomes "%20": "a b" turns into "a%20b". A "+" in the input was already encoded as
            // "%2B" and is not touched.
            return URLEncoder.encode(value.toString(), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this line is not reached.
            throw new IllegalStateException(e);
        }
    }

    private static class Status {
        String status;
    }
}
