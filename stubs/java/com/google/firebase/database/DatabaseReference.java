// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database client):
// a path into the tree held by the stand-in FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] parts;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.parts = FirebaseDatabase.split(path == null ? "" : path);
    }

    /** Posts one onChildAdded per existing child, in key order; later removals reach it too. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        // Later additions and changes never fire here, unlike the real client.
        database.addChildListener(parts, listener);
        return listener;
    }

    /** Posts onDataChange once with this path's data as it is now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addSingleValueListener(parts, listener);
    }

    /** Removes this node (as the server would) and posts onChildRemoved to the parent's child listeners. */
    public void removeValue() {
        database.remove(parts);
    }
}
