/*
 * Builds Hibernate session factories, JPA entity manager factories and settings. When
 * ConfigurationLoader provides a web app class loader, each build runs with it as the context
 * class loader; otherwise the build runs on the calling thread as it is. When no database
 * connection can be obtained, Hibernate reports that hibernate.dialect must be set. That failure
 * is rethrown with a clearer cannot-connect message, and the original exception is kept as the
 * cause. Checked exceptions are wrapped in RuntimeException.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.ContextClassLoaderSwitcher;
import com.torneno.common.config.ConfigurationLoader;

import java.util.concurrent.Callable;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.ejb.Ejb3Configuration;

public final class HbConfigurationHelper {

    /**
     * Compared with equals, so any change to Hibernate's wording stops the rewrite, and the
     * exception then passes through unchanged.
     */
    static final String HB_MSG_WHEN_CANNOT_CONNECT = "'hibernate.dialect' must be set when no Connection available";
    static final String APPIAN_MSG_WHEN_CANNOT_CONNECT = "Cannot connect to the database.";

    private HbConfigurationHelper() {
        // utility class
    }

    /**
     * Provide detailed error message if database cannot be connected
     * to during application startup
     */
    public static EntityManagerFactory buildEntityManagerFactory(final Ejb3Configuration jpaCfg) {
        try {
            Callable<EntityManagerFactory> callable = new Callable<EntityManagerFactory>() {
                @Override
                public EntityManagerFactory call() throws Exception {
                    return jpaCfg.buildEntityManagerFactory();
                }
            };

            ClassLoader webAppClassLoader = ConfigurationLoader.getWebAppClassLoader();
            // A null loader means the build runs directly, with no context class loader switch.
            return webAppClassLoader == null ? callable.call() : ContextClassLoaderSwitcher.runInContext(webAppClassLoader, callable);
        } catch (RuntimeException e) {
            // handleDialectException rethrows either a rewritten exception or e itself.
            handleDialectException(e);
            throw e;
        } catch (Exception e) {
            // Checked exceptions from the build or from the loader switch are wrapped, with the
            // original kept as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Provide detailed error message if database cannot be connected
     * to during application startup
     */
    public static SessionFactory buildSessionFactory(final Configuration hbCfg) {
        try {
            Callable<SessionFactory> callable = new Callable<SessionFactory>() {
                @Override
                public SessionFactory call() throws Exception {
                    return hbCfg.buildSessionFactory();
                }
            };

            ClassLoader webAppClassLoader = ConfigurationLoader.getWebAppClassLoader();
            return webAppClassLoader == null ? callable.call() : ContextClassLoaderSwitcher.runInContext(webAppClassLoader, callable);
        } catch (RuntimeException e) {
            handleDialectException(e);
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Provide detailed error message if database cannot be connected
     * to during application startup
     */
    public static Settings buildSettings(final Ejb3Configuration jpaCfg) {
        try {
            Callable<Settings> callable = new Callable<Settings>() {
                @Override
                public Settings call() throws Exception {
                    return jpaCfg.buildSettings();
                }
            };

            ClassLoader webAppClassLoader = ConfigurationLoader.getWebAppClassLoader();
            return webAppClassLoader == null ? callable.call() : ContextClassLoaderSwitcher.runInContext(webAppClassLoader, callable);
        } catch (RuntimeException e) {
            handleDialectException(e);
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Provide detailed error message if database cannot be connected
     * to during application startup
     */
    public static Settings buildSettings(final Configuration hbCfg) {
        try {
            Callable<Settings> callable = new Callable<Settings>() {
                @Override
                public Settings call() throws Exception {
                    return hbCfg.buildSettings();
                }
            };

            ClassLoader webAppClassLoader = ConfigurationLoader.getWebAppClassLoader();
            return webAppClassLoader == null ? callable.call() : ContextClassLoaderSwitcher.runInContext(webAppClassLoader, callable);
        } catch (RuntimeException e) {
            handleDialectException(e);
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles three cases. A HibernateException with the exact dialect message becomes a new
     * HibernateException carrying the cannot-connect message. A PersistenceException whose cause
     * has that message keeps its own message, and its cause is replaced by such a
     * HibernateException wrapping the original cause. Anything else is rethrown as it is.
     */
    private static void handleDialectException(RuntimeException e) {
        if (e instanceof HibernateException
                && HB_MSG_WHEN_CANNOT_CONNECT.equals(e.getMessage())) {
            throw new HibernateException(APPIAN_MSG_WHEN_CANNOT_CONNECT, e);
        }

        // A PersistenceException without a cause is rethrown here, so the next check can call
        // getCause().getMessage() without meeting a null cause.
        if (e instanceof PersistenceException
                && e.getCause() == null) {
            throw (PersistenceException) e;
        }

        if (e instanceof PersistenceException
                && HB_MSG_WHEN_CANNOT_CONNECT.equals(e.getCause().getMessage())) {
            throw new PersistenceException(e.getMessage(), new HibernateException(APPIAN_MSG_WHEN_CANNOT_CONNECT, e.getCause()));
        }

        throw e;
    }
}
