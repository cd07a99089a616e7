package com.torneno.rdbms.datasource;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Thin wrapper over a JNDI Context that turns naming failures into DataSourceException.
 */
public class DataSourceRegistry {

    private Context context;

    public DataSourceRegistry(Context context) {
        this.context = context;
    }

    public void register(String name, DataSource dataSource) {
        try {
            context.bind(name, dataSource);
        } catch (NameAlreadyBoundException e) {
            throw new DataSourceException("Name already in use.", e);
        } catch (NamingException e) {
            throw new DataSourceException("Error with binding to name, " + name, e);
        }
    }

    /**
     * Throws if lookup returns null, as it does for a missing name.
     */
    public void unregister(String name) {
        DataSource dataSource = lookup(name);
        if (dataSource == null) {
            throw new DataSourceException("Datasource name does not exist");
        }
        unbindFromContext(name);
    }

    private void unbindFromContext(String name) {
        try {
            context.unbind(name);
        } catch (NamingException e) {
            throw new DataSourceException("Error with unbinding name, " + name, e);
        }
    }

    /**
     * Returns null for a name bound to nothing. Anything bound under the name that is not a
     * DataSource is reported as a DataSourceException, not a raw ClassCastException.
     */
    public DataSource lookup(String name) {
        try {
            return (DataSource) context.lookup(name);
        } catch (NameNotFoundException e) {
            return null;
        } catch (NamingException e) {
            throw new DataSourceException(e);
        } catch (ClassCastException e) {
            throw new DataSourceException("Object on the context was not a DataSource", e);
        }
    }

    public DataSource get(String name) {
        return lookup(name);
    }
}
