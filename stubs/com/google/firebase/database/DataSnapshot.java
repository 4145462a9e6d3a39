// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one location's data.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    // Maps come back as HashMaps keyed by child key, whole numbers as Long.
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    // The tree keeps no priorities, so the export format is the plain value.
    public Object getValue(boolean useExportFormat) {
        return getValue();
    }
}
