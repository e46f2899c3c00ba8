/*
 * Stores, lists and purges file-transfer history rows through Hibernate. Each method takes the
 * session from HibernateUtil.currentSession, begins a transaction and closes the session in
 * finally, so no session outlives a call. Rows are keyed by transaction key plus direction.
 * Listing and purging use the named queries retrieveAll and deleteOld.
 */
package com.galrotia.pcftc.db;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public class FileHistoryManager
{
    /**
     * The transaction key and direction together form the row's id; receiver and parent key are
     * set only when non-null, and the date is the time of the call.
     */
    public void createAndStoreFileHistory(Long iTranKey, String strFileName, String strSender, String strReceiver, Integer iDirection, Long iTranKeyParent) throws Exception {

        try
        {
            Session session = HibernateUtil.currentSession();
            session.beginTransaction();

            FileHistory fileHistory = new FileHistory();
            FileHistoryId id = new FileHistoryId();
            id.setTranKey(iTranKey);
            id.setDirection(iDirection);
            fileHistory.setId(id);
            fileHistory.setFileName(strFileName);
            fileHistory.setSender(strSender);
            if (null != strReceiver)
            {
                fileHistory.setReceiver(strReceiver);
            }
            if (null != iTranKeyParent)
            {
                fileHistory.setTranKeyParent(iTranKeyParent);
            }
            Calendar calendar = new GregorianCalendar();
            Date date = calendar.getTime();

            fileHistory.setDate(date);

            // Nothing is persisted until the commit; on any exception the commit is skipped and
            // the exception is rethrown after the session is closed.
            session.save(fileHistory);
            
            session.getTransaction().commit();
        }
        catch (Exception e)
        {
            throw e;

        }
        finally
        {
            HibernateUtil.closeSession();
        }
    }

    /**
     * Copies the query results into an array and returns null, not an empty array, when there are
     * no rows.
     */
    public FileHistory[] retrieveAllFileHistory() throws Exception
    {
        ArrayList<FileHistory> arrFileHistory = new ArrayList<FileHistory>();

        try
        {
            Session session = HibernateUtil.currentSession();

            //perform the DB access in a transaction
            session.beginTransaction();
            Query q = session.getNamedQuery("retrieveAll");
            List qList = q.list();
            Iterator it = qList.iterator();
            while (it.hasNext())
            {
                FileHistory fh = (FileHistory)it.next();
                arrFileHistory.add(fh);
            }

        }
        catch (Exception e)
        {
            throw e;

        }
        finally
        {
            HibernateUtil.closeSession();
        }

        if (arrFileHistory.size() > 0) { return arrFileHistory.toArray(new FileHistory[0]); }

        return null;
    }

    /**
     * The cutoff is now minus iThreshold days: a threshold of 30 on the 31st gives the 1st at the
     * same time of day. It is bound to the deleteDate parameter of deleteOld, and a negative
     * threshold moves the cutoff into the future.
     */
    public void deleteOldHistory(int iThreshold) throws Exception
    {
        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.DATE, -iThreshold);
        
        Date deleteDate = calendar.getTime();
        
        
        Session session = null;
        
        try
        {
            session = HibernateUtil.currentSession();
            session.beginTransaction();
            Query q = session.getNamedQuery("deleteOld");
            q.setTimestamp("deleteDate", deleteDate);
            q.executeUpdate();
                        
            session.getTransaction().commit();
        }
        catch (Exception e)
        {
            throw e;

        }
        finally
        {
            HibernateUtil.closeSession();
        }
        
    }
}
