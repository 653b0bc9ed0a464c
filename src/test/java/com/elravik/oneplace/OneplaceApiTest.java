/*
 * Checks that the API client falls back to OneplaceApi.FAILURE, an empty list or the string
 * "false" in two cases: while the stub server refuses each request, and after the server has been
 * stopped. The oneplace.api.url property points the client at the stub and is cleared after the
 * test.
 */
package com.elravik.oneplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravik.oneplace.apis.OneplaceApi;
import com.elravik.oneplace.stub.ApiStubServer;

import org.junit.After;
import org.junit.Test;

public class OneplaceApiTest {

    @After
    public void clearApiUrl() {
        System.clearProperty("oneplace.api.url");
    }

    @Test
    public void refusedAndUnreachableCallsGiveFailureAndEmptyLists() {
        ApiStubServer server = ApiStubServer.start(0);
        System.setProperty("oneplace.api.url", server.baseUrl());
        OneplaceApi api = new OneplaceApi();
        // While the server is running, an unknown token and unknown show ids get refused.
        String stranger = "tok-nobody";
        assertEquals(OneplaceApi.FAILURE, api.followShow(stranger, "101"));
        assertEquals(OneplaceApi.FAILURE, api.unfollowShow(stranger, "101"));
        assertEquals(OneplaceApi.FAILURE, api.addPlaylistEpisode(stranger, "10160", "full"));
        assertTrue(api.getShowsUserFollowing(stranger, "default").isEmpty());
        assertTrue(api.getUserInfo(stranger).isEmpty());
        assertTrue(api.showIndividual("no-such-show", 0).isEmpty());
        assertEquals("false", api.deeplinkValidate("no-such-show"));

        server.stop();
        // From here on the server is stopped, so every call fails to reach it.
        assertEquals(OneplaceApi.FAILURE, api.streamHit(10160));
        assertTrue(api.getAllShows().isEmpty());
        assertTrue(api.searchShows("grace").isEmpty());
        assertTrue(api.episodeIndividual(10130).isEmpty());
        assertEquals("false", api.deeplinkValidate("grace-along-the-way"));
    }
}
