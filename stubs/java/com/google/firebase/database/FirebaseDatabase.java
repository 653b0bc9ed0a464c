// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database client).
// Holds the tree the server would hold, read from the JSON file named by the
// system property "firebase.database.json"; events are posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FirebaseDatabase {

    static final String PROPERTY = "firebase.database.json";

    private static FirebaseDatabase instance;

    private String loadedFile;
    private JsonObject tree = new JsonObject();
    private final List<String> childListenerPaths = new ArrayList<>();
    private final List<ChildEventListener> childListeners = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty(PROPERTY);
        // Replaces the instance whenever the property names a different file, so listeners
        // registered on the earlier instance stop getting events; the real client keeps returning
        // its one default instance.
        if (instance == null || !Objects.equals(file, instance.loadedFile)) {
            FirebaseDatabase db = new FirebaseDatabase();
            db.loadedFile = file;
            db.tree = load(file);
            instance = db;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    private static JsonObject load(String file) {
        if (file == null || !new File(file).isFile()) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(new File(file).toPath(), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            return root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static String join(String[] parts, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** The node at the path, or null when there is none. */
    synchronized JsonElement get(String[] parts) {
        JsonElement node = tree;
        for (String part : parts) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(part);
        }
        return node;
    }

    /** A copy of the node at the path as it is now, so later changes do not alter events. */
    synchronized DataSnapshot snapshot(String[] parts) {
        JsonElement node = get(parts);
        String key = parts.length == 0 ? null : parts[parts.length - 1];
        return new DataSnapshot(key, node == null ? null : node.deepCopy());
    }

    synchronized void addChildListener(String[] parts, final ChildEventListener listener) {
        childListenerPaths.add(join(parts, parts.length));
        childListeners.add(listener);
        JsonElement node = get(parts);
        final List<DataSnapshot> children = new ArrayList<>();
        final List<String> previous = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            String before = null;
            // Children come in the JSON file's own key order, not sorted by key as the real client
            // reports them.
            for (String key : node.getAsJsonObject().keySet()) {
                children.add(new DataSnapshot(key, node.getAsJsonObject().get(key).deepCopy()));
                previous.add(before);
                before = key;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < children.size(); i++) {
                    listener.onChildAdded(children.get(i), previous.get(i));
                }
            }
        });
    }

    synchronized void addSingleValueListener(String[] parts, final ValueEventListener listener) {
        final DataSnapshot snapshot = snapshot(parts);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void remove(String[] parts) {
        // Clearing the root posts no events. At any depth, only child listeners on the exact
        // parent path are told. The real client also notifies value listeners and listeners on
        // ancestor paths.
        if (parts.length == 0) {
            tree = new JsonObject();
            return;
        }
        JsonElement parent = get(Arrays.copyOf(parts, parts.length - 1));
        String key = parts[parts.length - 1];
        if (parent == null || !parent.isJsonObject() || !parent.getAsJsonObject().has(key)) {
            return;
        }
        final DataSnapshot removed = new DataSnapshot(key, parent.getAsJsonObject().remove(key));
        String parentPath = join(parts, parts.length - 1);
        final List<ChildEventListener> targets = new ArrayList<>();
        for (int i = 0; i < childListeners.size(); i++) {
            if (childListenerPaths.get(i).equals(parentPath)) {
                targets.add(childListeners.get(i));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (ChildEventListener listener : targets) {
                    listener.onChildRemoved(removed);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
