/*
 * Gson-mapped episode held in a user's playlist, carrying its own playlist entry id and a nested
 * copy of the show it belongs to. It can be filled by Gson or built by hand through the
 * eight-argument constructor, which writes the show title and host into the Show object already
 * created at declaration. The getters and setters on both the outer and the nested class only read
 * and write the public fields, so either route reaches the same state.
 */
package com.elravik.oneplace.model;

import com.google.gson.annotations.SerializedName;

public class PlaylistEpisodesModel {

    @SerializedName("durationSeconds")
    public String durationSeconds;
    @SerializedName("encodedFileUrl")
    public String encodedFileUrl;
    @SerializedName("episodeId")
    public Integer episodeId;
    @SerializedName("liveDate")
    public String liveDate;
    @SerializedName("title")
    public String title;
    /**
     * Distinct from episodeId; the hand-built constructor sets this one but not episodeId.
     */
    @SerializedName("userPlaylistEpisodeId")
    public Integer userPlaylistEpisodeId;
    @SerializedName("imageUrl")
    public String imageUrl;
    /**
     * Created with the object, so it is already non-null when Gson finds no "show" key and when
     * the constructor body writes into it.
     */
    @SerializedName("show")
    public Show show = new Show();
    @SerializedName("episodeType")
    public String episodeType;
    @SerializedName("shareUrl")
    public String shareUrl;


    /**
     * Used by Gson and by callers that fill the fields through setters; show still starts as an
     * empty Show.
     */
    public PlaylistEpisodesModel() {
    }

    /**
     * showTitle becomes the show title and title the episode title; episodeId, episodeType and
     * shareUrl stay null.
     */
    public PlaylistEpisodesModel(Integer userPlaylistEpisodeId, String title, String liveDate, String imageUrl, String encodedFileUrl, String durationSeconds, String showTitle, String hostName) {
        this.userPlaylistEpisodeId = userPlaylistEpisodeId;
        this.title = title;
        this.liveDate = liveDate;
        this.imageUrl = imageUrl;
        this.encodedFileUrl = encodedFileUrl;
        this.durationSeconds = durationSeconds;
        // show is non-null here because field initialisers run before the constructor body;
        // showId, slug and the other Show fields stay null.
        this.show.title = showTitle;
        this.show.hostName = hostName;
    }


    /**
     * An inner class, so a new instance needs an enclosing model, written as outer.new Show().
     */
    public class Show {

        @SerializedName("latestEpisodeLiveDate")
        public String latestEpisodeLiveDate;
        @SerializedName("allowContact")
        public Boolean allowContact;
        @SerializedName("hostName")
        public String hostName;
        @SerializedName("hasLiveStreams")
        public Boolean hasLiveStreams;
        @SerializedName("showId")
        public Integer showId;
        @SerializedName("title")
        public String title;
        @SerializedName("slug")
        public String slug;

        public Integer getShowId() {
            return showId;
        }

        public void setShowId(Integer showId) {
            this.showId = showId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getHostName() {
            return hostName;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public String getLatestEpisodeLiveDate() {
            return latestEpisodeLiveDate;
        }

        public void setLatestEpisodeLiveDate(String latestEpisodeLiveDate) {
            this.latestEpisodeLiveDate = latestEpisodeLiveDate;
        }

        public Boolean getHasLiveStreams() {
            return hasLiveStreams;
        }

        public void setHasLiveStreams(Boolean hasLiveStreams) {
            this.hasLiveStreams = hasLiveStreams;
        }

        public Boolean getAllowContact() {
            return allowContact;
        }

        public void setAllowContact(Boolean allowContact) {
            this.allowContact = allowContact;
        }

        public String getSlug() {
            return slug;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }
    }


    /**
     * Returns the raw text; a caller that needs the seconds as a number must parse it.
     */
    public String getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(String durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public Integer getEpisodeId() {
        return episodeId;
    }

    /**
     * Lets hand-built entries gain the episodeId that the constructor leaves null.
     */
    public void setEpisodeId(Integer episodeId) {
        this.episodeId = episodeId;
    }

    public Integer getUserPlaylistEpisodeId() {
        return userPlaylistEpisodeId;
    }

    public void setUserPlaylistEpisodeId(Integer userPlaylistEpisodeId) {
        this.userPlaylistEpisodeId = userPlaylistEpisodeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLiveDate() {
        return liveDate;
    }

    public void setLiveDate(String liveDate) {
        this.liveDate = liveDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getEncodedFileUrl() {
        return encodedFileUrl;
    }

    public void setEncodedFileUrl(String encodedFileUrl) {
        this.encodedFileUrl = encodedFileUrl;
    }

    public String getEpisodeType() {
        return episodeType;
    }

    public void setEpisodeType(String episodeType) {
        this.episodeType = episodeType;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Returns the nested object itself, so edits made through it change this model.
     */
    public Show getShow() {
        return show;
    }

    /**
     * Replaces the Show; passing null makes getShow return null and drops the default instance.
     */
    public void setShow(Show show) {
        this.show = show;
    }
}
