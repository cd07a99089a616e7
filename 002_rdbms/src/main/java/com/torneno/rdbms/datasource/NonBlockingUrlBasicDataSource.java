package com.torneno.rdbms.datasource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Keeps its own volatile copy of the URL so reads never wait on the superclass's synchronized
 * accessors.
 */
public class NonBlockingUrlBasicDataSource extends BasicDataSource {

    // Local copy of the URL so getUrl() reads it without going through the superclass
    private volatile String url;

    @Override
    public void setUrl(final String url) {
        // Stored before the superclass call, so getUrl() already returns the new value during that
        // call.
        this.url = url;
        super.setUrl(url);
    }

    public String getUrl() {
        return this.url;
    }
}
