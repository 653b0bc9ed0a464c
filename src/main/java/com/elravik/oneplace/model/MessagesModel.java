/*
 * Holds one message as four strings (id, title, date and offer link) behind plain getters and
 * setters; nothing is checked, so any field may be null.
 */
package com.elravik.oneplace.model;

/**
 * A message of the "messages" node, as the database maps its children and DBHandler stores it.
 */
public class MessagesModel {

    public String id;
    public String title;
    public String date;
    public String offerlink;

    public MessagesModel() {
    }

    /**
     * The arguments go in id, title, date, offerlink order, and all four are Strings, so two
     * swapped arguments still compile.
     */
    public MessagesModel(String id, String title, String date, String offerlink) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.offerlink = offerlink;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOfferlink() {
        return offerlink;
    }

    public void setOfferlink(String offerlink) {
        this.offerlink = offerlink;
    }
}
