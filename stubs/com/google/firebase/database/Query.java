// Stand-in for Firebase Realtime Database's Query: ordering, range and limit over the in-memory tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private String orderBy;
    private boolean hasStart, hasEnd;
    private Object start, end;
    private int limitLast = -1;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.start = start;
        query.end = end;
        query.limitLast = limitLast;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderBy = child;
        return query;
    }

    /**
     * Nothing is checked here; Firebase throws when equalTo comes after startAt or endAt.
     */
    public Query equalTo(String value) {
        Query query = copy();
        query.hasStart = query.hasEnd = true;
        query.start = query.end = value;
        return query;
    }

    public Query endAt(double value) {
        Query query = copy();
        query.hasEnd = true;
        query.end = value;
        return query;
    }

    /**
     * Any int is accepted, and a negative one means no limit; Firebase throws for a limit that is
     * not positive.
     */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    // Answers once, on the main thread, with the data as it is when the answer is delivered.
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        synchronized (database.pendingListeners) {
            database.pendingListeners.add(listener);
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (database.pendingListeners) {
                    if (!database.pendingListeners.remove(listener)) {
                        return;
                    }
                }
                DataSnapshot snapshot;
                try {
                    snapshot = snapshot();
                } catch (RuntimeException e) {
                    listener.onCancelled(DatabaseError.fromException(e));
                    return;
                }
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database.pendingListeners) {
            database.pendingListeners.remove(listener);
        }
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private DataSnapshot snapshot() {
        Object value = database.read(path);
        if (orderBy == null && !hasStart && !hasEnd && limitLast < 0) {
            return new DataSnapshot(value);
        }
        final Map<?, ?> children = value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
        List<String> keys = new ArrayList<>();
        for (Object childKey : children.keySet()) {
            String key = (String) childKey;
            Object orderValue = orderValue(children.get(key));
            if ((!hasStart || compareValues(orderValue, start) >= 0) && (!hasEnd || compareValues(orderValue, end) <= 0)) {
                keys.add(key);
            }
        }
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int result = compareValues(orderValue(children.get(a)), orderValue(children.get(b)));
                return result != 0 ? result : compareKeys(a, b);
            }
        });
        if (limitLast >= 0 && keys.size() > limitLast) {
            keys = keys.subList(keys.size() - limitLast, keys.size());
        }
        // The children go into a HashMap, so the sort only decides which ones stay under the
        // limit; their order is lost, whereas Firebase keeps query order in the snapshot.
        HashMap<String, Object> result = new HashMap<>();
        for (String key : keys) {
            result.put(key, children.get(key));
        }
        return new DataSnapshot(result.isEmpty() ? null : result);
    }

    private Object orderValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        for (String segment : FirebaseDatabase.segments(orderBy)) {
            child = child instanceof Map ? ((Map<?, ?>) child).get(segment) : null;
        }
        return child;
    }

    // Database order: missing values, false, true, numbers, strings, then maps.
    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) return result;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    // Keys that read as 32-bit integers come first, in number order; the rest follow as text.
    static int compareKeys(String a, String b) {
        Integer intA = asInt(a), intB = asInt(b);
        if (intA != null && intB != null) return intA.compareTo(intB);
        if (intA != null) return -1;
        if (intB != null) return 1;
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return key.matches("0|-?[1-9][0-9]*") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
