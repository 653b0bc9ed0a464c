/*
 * Local SQLite store with three tables: followed show ids, saved broadcast episodes, and messages
 * that carry a read status and a visibility flag. Each public method gets the database from the
 * helper, runs one query or write, and maps rows into model objects by column position, so the
 * column order in onCreate must match the indexes the readers use. Writes close the database when
 * they finish; reads close only their cursor. Messages are never removed: deleteMessage clears
 * isVisible, and the visible and unread queries select only rows with isVisible = 1. An upgrade
 * drops all three tables and rebuilds them empty.
 */
package com.elravik.oneplace.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elravik.oneplace.model.FollowModel;
import com.elravik.oneplace.model.MessagesModel;
import com.elravik.oneplace.model.PlaylistEpisodesModel;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "oneplace_DB";
    /**
     * This is the only column of the followed-shows table.
     */
    private static final String KEY_SHOW_ID = "show_id";

    // User followed shows table
    private static final String TABLE_NAME = "user_followed_shows_table";

    // Saved broadcasts table
    private static final String TABLE_NAME_BROADCAST = "saved_broadcast_table";
    private static final String KEY_SAVED_TITLE = "title";
    private static final String KEY_SAVED_IMAGEURL = "imageUrl";
    /**
     * Declaration order here differs from table order; getAllSavedBroadcasts reads by the column
     * order in onCreate, not by these names.
     */
    private static final String KEY_SAVED_DATE = "liveDate";
    private static final String KEY_SAVED_FILE = "encodedFileUrl";
    private static final String KEY_SAVED_DURATION = "durationSeconds";
    private static final String KEY_SAVED_SHOWTITLE = "showtitle";
    private static final String KEY_SAVED_HOSTNAME = "hostName";
    private static final String KEY_SAVED_SHOWID = "showId";
    private static final String KEY_SAVED_EPISODEID = "episodeId";
    private static final String KEY_SAVED_SLUG = "slug";

    // Messages Table
    private static final String TABLE_NAME_MESSAGES = "messages_table";
    /**
     * This is the primary key of the message table, so an id can be stored only once.
     */
    private static final String KEY_MSG_ID = "messageId";
    private static final String KEY_MSG_TITLE = "title";
    private static final String KEY_MSG_DATE = "date";
    private static final String KEY_MSG_OFFERLINK = "offerlink";
    private static final String KEY_MSG_STATUS = "status";
    /**
     * Holds 1 or 0. Only rows with 1 are returned by getVisibleMessages or counted by
     * getUnreadMessageCount.
     */
    private static final String KEY_MSG_ISVISIBLE = "isVisible";

    /**
     * Nothing is opened here: the helper creates the file and runs onCreate on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // show_id is an INTEGER PRIMARY KEY, so each show can be followed only once.
        String CREATE_FOLLOW_LOG_TABLE = "CREATE TABLE " + TABLE_NAME + "("
                + KEY_SHOW_ID + " INTEGER PRIMARY KEY" + ")";
        db.execSQL(CREATE_FOLLOW_LOG_TABLE);

        // Column indexes follow this order: episodeId 0, title 1, liveDate 2, imageUrl 3,
        // encodedFileUrl 4, durationSeconds 5, showtitle 6, showId 7, hostName 8, slug 9. Both
        // showId and duration are stored as TEXT.
        String CREATE_BROADCAST_LOG_TABLE = "CREATE TABLE " + TABLE_NAME_BROADCAST + "("
                + KEY_SAVED_EPISODEID + " INTEGER PRIMARY KEY,"
                + KEY_SAVED_TITLE + " TEXT,"
                + KEY_SAVED_DATE + " TEXT,"
                + KEY_SAVED_IMAGEURL + " TEXT,"
                + KEY_SAVED_FILE + " TEXT,"
                + KEY_SAVED_DURATION + " TEXT,"
                + KEY_SAVED_SHOWTITLE + " TEXT,"
                + KEY_SAVED_SHOWID + " TEXT,"
                + KEY_SAVED_HOSTNAME + " TEXT,"
                + KEY_SAVED_SLUG + " TEXT"
                + ")";
        db.execSQL(CREATE_BROADCAST_LOG_TABLE);

        // Indexes are messageId 0, title 1, date 2, offerlink 3, status 4, isVisible 5. Status
        // holds the literal strings 'read' or 'unread' that the queries below compare against.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_NAME_MESSAGES + "("
                + KEY_MSG_ID + " INTEGER PRIMARY KEY,"
                + KEY_MSG_TITLE + " TEXT,"
                + KEY_MSG_DATE + " TEXT,"
                + KEY_MSG_OFFERLINK + " TEXT,"
                + KEY_MSG_STATUS + " TEXT,"
                + KEY_MSG_ISVISIBLE + " INTEGER"
                + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);


    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Tables are dropped whatever oldVersion is, so followed shows, saved broadcasts and
        // messages are all lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BROADCAST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES);

        // Create tables again
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new Followed Show
    public void addShow(FollowModel followModel) {
        // If the show id already exists, the primary key makes insert fail and return -1 without
        // throwing, so following twice still leaves one row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SHOW_ID, followModel.getShowId());

        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    /**
     * The int id is placed straight into the SQL text. The method returns true when at least one
     * row matches.
     */
    public Boolean isFollowing(int id) {
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_SHOW_ID + " = " + id;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // moveToFirst returns false on an empty cursor, which is how "not following" is detected.
        boolean found = cursor.moveToFirst();
        cursor.close();
        if (found) {
            return true;
        } else {
            return false;
        }
    }

    // Getting All Shows
    public List<FollowModel> getAllFollowedShows() {
        List<FollowModel> followedShowsList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FollowModel followedShow = new FollowModel();
                // Column 0 is show_id, read back as text and parsed to an int. An empty table
                // skips the loop and returns an empty list.
                followedShow.setShowId(Integer.parseInt(cursor.getString(0)));
                // Adding  to list
                followedShowsList.add(followedShow);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return  list
        return followedShowsList;
    }

    // Getting Shows Count
    public int getShowsCount() {
        // Fetches every row and uses the cursor's row count rather than a COUNT query.
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    // Deleting single Show
    public void deleteShow(FollowModel followModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The show id is bound as a parameter. If no row matches, nothing is deleted and no error
        // is raised.
        db.delete(TABLE_NAME, KEY_SHOW_ID + " = ?",
                new String[]{String.valueOf(followModel.getShowId())});
        db.close();
    }

    // Adding new Saved Broadcast
    public void addSavedBroadcast(String title,
                                  String liveDate,
                                  String imageUrl,
                                  String encodedFileUrl,
                                  String durationSeconds,
                                  String showtitle,
                                  String hostName,
                                  Integer showId,
                                  Integer episodeId,
                                  String slug) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // episodeId is the primary key, so saving an episode already stored makes insert return -1
        // and keeps the first row. checkIfIdExistsInDB tells whether a row is present.
        values.put(KEY_SAVED_EPISODEID, episodeId);
        values.put(KEY_SAVED_TITLE, title);
        values.put(KEY_SAVED_DATE, liveDate);
        values.put(KEY_SAVED_IMAGEURL, imageUrl);
        values.put(KEY_SAVED_FILE, encodedFileUrl);
        values.put(KEY_SAVED_DURATION, durationSeconds);
        values.put(KEY_SAVED_SHOWTITLE, showtitle);
        // An Integer put into a TEXT column is stored as text, e.g. 42 becomes "42".
        // getAllSavedBroadcasts turns it back with parseInt.
        values.put(KEY_SAVED_SHOWID, showId);
        values.put(KEY_SAVED_HOSTNAME, hostName);
        values.put(KEY_SAVED_SLUG, slug);


        db.insert(TABLE_NAME_BROADCAST, null, values);
        db.close(); // Closing database connection
    }

    // Getting All Broadcasts
    public List<PlaylistEpisodesModel> getAllSavedBroadcasts() {
        List<PlaylistEpisodesModel> savedBroadcastList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME_BROADCAST;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                PlaylistEpisodesModel episode = new PlaylistEpisodesModel();
                // No column stores a playlist entry id, so every episode rebuilt from this table
                // gets 0.
                episode.setUserPlaylistEpisodeId(0);
                episode.setEpisodeId(Integer.parseInt(cursor.getString(0)));
                episode.setTitle(cursor.getString(1));
                episode.setLiveDate(cursor.getString(2));
                episode.setImageUrl(cursor.getString(3));
                episode.setEncodedFileUrl(cursor.getString(4));
                episode.setDurationSeconds(cursor.getString(5));
                // This relies on the episode's show object existing right after construction; show
                // fields come from columns 6 to 9.
                episode.show.setTitle(cursor.getString(6));
                episode.show.setShowId(Integer.parseInt(cursor.getString(7)));
                episode.show.setHostName(cursor.getString(8));
                episode.show.setSlug(cursor.getString(9));
                // Adding  to list
                savedBroadcastList.add(episode);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return  list
        return savedBroadcastList;
    }

    // Deleting single Broadcast
    public void deleteSavedBroadcast(Integer episodeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // episodeId is placed straight into the SQL. A null value yields "episodeId =null", which
        // matches no row, so nothing is deleted.
        db.delete(TABLE_NAME_BROADCAST, KEY_SAVED_EPISODEID + " =" + episodeId, null);
        db.close();
    }

    //Check if Broadcast ID already exists in DB
    public Boolean checkIfIdExistsInDB(Integer episodeId) {
        Boolean idExists = false;
        // A null episodeId gives "=null", which never matches, so the result is false.
        String selectQuery = "SELECT * FROM " + TABLE_NAME_BROADCAST + " WHERE " + KEY_SAVED_EPISODEID + "=" + episodeId;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Any row makes moveToLast succeed. The primary key means there is at most one.
        if (cursor.moveToLast())
            idExists = true;
        cursor.close();

        // This debug line goes to standard output.
        System.out.println("ID exists: " + idExists + " ID = " + episodeId);

        return idExists;
    }

    //Check if Message ID exists in DB
    public Boolean checkMessageId(Integer messageId) {
        // Same check as checkIfIdExistsInDB, but on the message table. A found id means the
        // message was stored before, even if it is now hidden.
        String selectQuery = "SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + KEY_MSG_ID + " =" + messageId;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        boolean found = cursor.moveToLast();
        cursor.close();
        return found;
    }

    /**
     * The id is passed apart from the model and is not read from it. Status and visibility come
     * from the caller. A repeated msgId makes insert return -1, and the stored row is left as it
     * was.
     */
    public void addNewMessage(Integer msgId, MessagesModel msgModel, String status, Integer isVisible) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // These debug lines go to standard output.
        System.out.println("Database Data - MsgId " + msgId);
        System.out.println("Database Data - Title " + msgModel.getTitle());
        System.out.println("Database Data - Date " + msgModel.getDate());
        System.out.println("Database Data - Status " + status);
        values.put(KEY_MSG_ID, msgId);
        values.put(KEY_MSG_TITLE, msgModel.getTitle());
        values.put(KEY_MSG_DATE, msgModel.getDate());
        values.put(KEY_MSG_OFFERLINK, msgModel.getOfferlink());
        values.put(KEY_MSG_STATUS, status);
        values.put(KEY_MSG_ISVISIBLE, isVisible);


        db.insert(TABLE_NAME_MESSAGES, null, values);
        db.close(); // Closing DB connection
    }

    // Get visible Messages array
    public List<MessagesModel> getVisibleMessages() {
        List<MessagesModel> visibleMessagesArray = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + KEY_MSG_ISVISIBLE + " =1;";

        // Only rows with isVisible = 1 are returned, in the table's default order.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                MessagesModel msg = new MessagesModel();
                // The INTEGER id is read back as text. Status (column 4) and isVisible (column 5)
                // are not copied into the model.
                msg.setId(cursor.getString(0));
                msg.setTitle(cursor.getString(1));
                msg.setDate(cursor.getString(2));
                msg.setOfferlink(cursor.getString(3));
                // Adding  to list
                visibleMessagesArray.add(msg);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return  list
        return visibleMessagesArray;
    }

    //Get number of unread messages
    public int getUnreadMessageCount() {
        // Counts rows that are both 'unread' and visible, so hidden unread messages are left out.
        // A status other than the two literals counts as neither read nor unread.
        String countQuery = "SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + KEY_MSG_STATUS + "='unread' AND " + KEY_MSG_ISVISIBLE + "=1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    //Check if Message is Read
    public Boolean isMessageRead(String messageID) {
        // The id is bound as text. Because messageId has INTEGER affinity, SQLite converts a
        // numeric string such as "7" before comparing, so it matches the stored 7.
        String checkStatusQuery = "SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + KEY_MSG_ID + " =?" + " AND " + KEY_MSG_STATUS + "='read'";

        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null id into the text "null", which matches no message, so the
        // result is false.
        Cursor cursor = db.rawQuery(checkStatusQuery, new String[]{String.valueOf(messageID)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        if (found)
            return true;
        else
            return false;
    }

    /**
     * Only status changes. Visibility is untouched, so a hidden message can still be marked read.
     * An unknown id updates zero rows.
     */
    public void markAsRead(String messageID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_MSG_STATUS, "read");

        db.update(TABLE_NAME_MESSAGES, values, KEY_MSG_ID + "=?", new String[]{String.valueOf(messageID)});
        db.close(); // Closing database connection
    }

    // Hides the message instead of removing its row
    public void deleteMessage(String messageId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Keeping the row hidden rather than deleted lets checkMessageId still report the id as
        // known after removal.
        values.put(KEY_MSG_ISVISIBLE, 0);

        db.update(TABLE_NAME_MESSAGES, values, KEY_MSG_ID + "=?", new String[]{String.valueOf(messageId)});
        db.close(); // Closing database connection
    }
}
