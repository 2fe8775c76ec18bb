/*
 * Stand-in for the Realtime Database's query (see FirebaseDatabase): what lies at a path, or, once
 * ordered by a child and given a value, only the children whose child holds that value.
 */
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.util.List;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    @Nullable final String orderByChild;
    @Nullable final String equalTo;

    Query(FirebaseDatabase database, List<String> path, @Nullable String orderByChild, @Nullable String equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(@Nullable String value) {
        return new Query(database, path, orderByChild, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(this, listener);
        return listener;
    }

    /** Stops listener at this path, whichever query it was added to here. */
    public void removeEventListener(ValueEventListener listener) {
        database.unwatch(path, listener);
    }
}
