/* Stand-in for the Realtime Database's reference to a path (see FirebaseDatabase). */
package com.google.firebase.database;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** Stores a String, a number, a Boolean, a Map or a model (through its getters) here. */
    public Task<Void> setValue(@Nullable Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }
}
