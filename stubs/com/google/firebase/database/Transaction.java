// Stand-in for Firebase Realtime Database's Transaction.
package com.google.firebase.database;

public class Transaction {

    /**
     * Only success is offered; Firebase also has Transaction.abort().
     */
    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }
    }
}
