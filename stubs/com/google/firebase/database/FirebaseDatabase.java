/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves and whose server
 * can't be reached: one JSON-like tree in memory for the default FirebaseApp (maps in key order, with
 * String, number and Boolean leaves), with only the members that the app calls. Value listeners
 * are called on the main thread, as the real client calls them, now and after every later write
 * at or under their path.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** The default FirebaseApp that instance belongs to: a new app gets a new, empty one. */
    private static FirebaseApp instanceApp;
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Map.Entry<Query, ValueEventListener>> watchers = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Stores the tree form of value at path (null removes it), then tells the listeners that see it. */
    synchronized void write(List<String> path, Object value) {
        Object tree = DataSnapshot.toTree(value);
        if (path.isEmpty()) {
            root.clear();
            if (tree instanceof Map) root.putAll(asMap(tree));
        } else {
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object child = node.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    node.put(key, child);
                }
                node = asMap(child);
            }
            String last = path.get(path.size() - 1);
            if (tree == null) node.remove(last);
            else node.put(last, tree);
            // A map left empty is no node at all
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        for (Map.Entry<Query, ValueEventListener> watcher : watchers) {
            List<String> watched = watcher.getKey().path;
            if (startsWith(watched, path) || startsWith(path, watched)) {
                deliver(watcher.getKey(), watcher.getValue());
            }
        }
    }

    synchronized void watch(Query query, ValueEventListener listener) {
        watchers.add(new SimpleImmutableEntry<>(query, listener));
        deliver(query, listener);
    }

    synchronized void unwatch(List<String> path, ValueEventListener listener) {
        watchers.removeIf(watcher -> watcher.getValue() == listener && watcher.getKey().path.equals(path));
    }

    /** Posts to the main thread a snapshot of what the query finds at its path now. */
    synchronized void deliver(Query query, ValueEventListener listener) {
        Object node = root;
        for (String key : query.path) {
            node = node instanceof Map ? asMap(node).get(key) : null;
        }
        if (query.orderByChild != null && node instanceof Map) {
            Map<String, Object> found = new TreeMap<>();
            for (Map.Entry<String, Object> child : asMap(node).entrySet()) {
                Object value = child.getValue() instanceof Map ? asMap(child.getValue()).get(query.orderByChild) : null;
                if (Objects.equals(value, query.equalTo)) found.put(child.getKey(), child.getValue());
            }
            node = found;
        }
        String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        DataSnapshot snapshot = new DataSnapshot(key, DataSnapshot.toTree(node));
        mainThread.post(() -> listener.onDataChange(snapshot));
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }
}
