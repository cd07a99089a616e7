/*
 * Keeps, per thread, a list of database call records with timing and caller details. DATA_CALLS is
 * static, so every instance of the service reads and writes the same per-thread lists. logDataCall
 * appends to the current thread's list, getThreadLocalData exposes it, and clearThreadLocalData or
 * setThreadLocalData reset or replace it between requests.
 */
package com.torneno.rdbms.hb;

import java.util.ArrayList;

/** Helps determine how much time we spend in our persistence layer calls. */
public class RdbmsTimingService {

    /** Records the DB calls made on the current thread */
    public static final ThreadLocal<ArrayList<RdbmsDataCall>> DATA_CALLS = new ThreadLocal<ArrayList<RdbmsDataCall>>() {
        // Gives each thread its own new empty list on its first get, so callers never see null.
        @Override
        protected ArrayList<RdbmsDataCall> initialValue() {
            return new ArrayList<>();
        }
    };

    public ArrayList<RdbmsDataCall> getThreadLocalData() {
        return DATA_CALLS.get();
    }

    /**
     * Replaces the current thread's list; a later logDataCall appends to the list passed here.
     */
    public final void setThreadLocalData(ArrayList<RdbmsDataCall> dataCalls) {
        DATA_CALLS.set(dataCalls);
    }

    public void clearThreadLocalData() {
        // Empties the list in place, so a list reference obtained earlier from getThreadLocalData
        // also becomes empty.
        DATA_CALLS.get().clear();
    }

    /** Represents one RDBMS call that took place on behalf of one client request. */
    public static final class RdbmsDataCall {
        private final long timestamp;

        private final String service;
        private final String method;
        private final String username;
        private final long elapsedTimeNs;
        private final Object[] parameters;

        RdbmsDataCall(String service, String method, String username, long elapsedTimeNs, Object[] parameters) {
            // Taken when the record is built, not when the timed call started.
            this.timestamp = System.currentTimeMillis();

            this.service = service;
            this.method = method;
            this.username = username;
            this.elapsedTimeNs = elapsedTimeNs;
            this.parameters = parameters;
        }

        public final long getTimestamp() {
            return timestamp;
        }

        public final String getService() {
            return service;
        }

        public final String getMethod() {
            return method;
        }

        public final String getUsername() {
            return username;
        }

        public final long getElapsedTimeNs() {
            return elapsedTimeNs;
        }

        public final Object[] getParameters() {
            // Returns a shallow copy, so callers cannot reorder the stored array, though the
            // elements are shared.
            return parameters == null ? null : parameters.clone();
        }
    }

    /** Records one data call for the current thread */
    public void logDataCall(String connection, String method, String username, long elapsedTimeNs, Object[] parameters) {
        // The connection argument is stored as the record's service field.
        RdbmsDataCall call = new RdbmsDataCall(connection, method, username, elapsedTimeNs, parameters);
        DATA_CALLS.get().add(call);
    }

}
