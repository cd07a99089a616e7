package com.torneno.rdbms.hb;

import org.hibernate.Session;

/**
 * Implemented by JPA and HB Daos
 *<br><br>
 * Accessor method for <code>getSession()</code>, needed
 * inheriting classes.
 */
public interface HbSessionProvider {
    /**
    * Return the current session
    * @return the hibernate session
    */
    public Session getSession();
}
