// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    // Written at once, as the real client applies a write locally; null removes the location.
    public void setValue(Object value) {
        database.write(path, value);
    }

    // Runs the handler on the main thread over the current value, stores what it commits and reports it.
    public void runTransaction(final Transaction.Handler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result;
                try {
                    synchronized (database) {
                        // doTransaction runs just once here; Firebase may rerun it on newer server
                        // data.
                        result = handler.doTransaction(new MutableData(database.read(path)));
                        if (result != null) {
                            database.write(path, result.data.getValue());
                        }
                    }
                } catch (RuntimeException e) {
                    handler.onComplete(DatabaseError.fromException(e), false, null);
                    return;
                }
                handler.onComplete(null, result != null, new DataSnapshot(database.read(path)));
            }
        });
    }
}
