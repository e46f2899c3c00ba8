/*
 * Keeps a Hibernate session per thread: currentSession opens one lazily, and closeSession ends it
 * and clears the slot.
 */
package com.galrotia.pcftc.db;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * One Hibernate session per thread over the history database configured in hibernate.cfg.xml.
 */
public class HibernateUtil
{
    /**
     * Built when the class loads; a configuration error surfaces as a class initialization
     * failure.
     */
    private static final SessionFactory sessionFactory = new Configuration().configure().buildSessionFactory();
    private static final ThreadLocal<Session> session = new ThreadLocal<Session>();

    public static Session currentSession()
    {
        Session s = session.get();
        if (s == null)
        {
            s = sessionFactory.openSession();
            session.set(s);
        }
        return s;
    }

    public static void closeSession()
    {
        Session s = session.get();
        // The slot is cleared before close, so a failing close still leaves the next
        // currentSession call to open a fresh session.
        session.set(null);
        if (s != null)
        {
            s.close();
        }
    }
}
