/*
 * Shared base for the scheduled Quartz jobs. Subclasses pull a Semaphore, an argument array and a
 * Log4j Logger out of the job's JobDataMap through the three getters, then bracket their work with
 * acquireLocks and releaseLocks on that semaphore. Because it implements StatefulJob, Quartz does
 * not run one job detail concurrently with itself.
 */
package com.galrotia.pcftc.scheduler.job;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public abstract class PartnerConnectBaseJob implements StatefulJob
{
   /**
    * Value 1 is also used as a permit count: acquireLocks and releaseLocks treat it as a single
    * permit.
    */
   protected static final int PROC_FROM_SVC = 1;
   protected static final int PROC_FROM_CMD = 0;
   public static final String SEMAPHORE = "semaphore";
   public static final String ARGS = "args";
   public static final String LOGGER = "logger";
   public static final String PC_JOB_GROUP = "PCJobs";
   public static final String PC_SEND_JOB_NAME = "PCSendJob";
   public static final String PC_RECEIVE_JOB_NAME = "PCReceiveJob";
   public static final String PC_CONFIG_JOB_NAME = "PCConfigJob";
   public static final String PC_SEND_TRIGGER_NAME = "PCSendTrigger";
   public static final String PC_RECEIVE_TRIGGER_NAME = "PCReceiveTrigger";
   public static final String PC_CONFIG_TRIGGER_NAME = "PCConfigTrigger";
   
   public abstract void execute(JobExecutionContext ec)
   throws JobExecutionException;
   
   /**
    * Returns null when the map is null or has no SEMAPHORE entry; a value of another type makes
    * the cast throw ClassCastException.
    */
   public Semaphore getSemaphore(JobDataMap jdm)
   {
      Semaphore s = null;
      if (jdm != null)
      {
         s = (Semaphore) jdm.get(SEMAPHORE);
      }
      return s;
   }

   public String[] getArgs(JobDataMap jdm)
   {
      String[] args = null;
      if (jdm != null)
      {
        args = (String[]) jdm.get(ARGS);
      }
      return args;
   }

   public Logger getLogger(JobDataMap jdm)
   {
      Logger logger = null;
      if (jdm != null)
      {
         logger = (Logger) jdm.get(LOGGER);
      }
      
      return logger;
   }
   
   /**
    * Either branch takes iPermits permits, since acquire() takes one; it blocks until they are
    * free.
    */
   protected void acquireLocks(Semaphore s, int iPermits)
   throws InterruptedException
   {
      if (iPermits == PROC_FROM_SVC)
      {
         s.acquire();
      }
      else
      {
         s.acquire(iPermits);
      }
   }
   
   protected void releaseLocks(Semaphore s, int iPermits)
   throws InterruptedException
   {
      if (iPermits == PROC_FROM_SVC)
      {
         s.release();
      }
      else
      {
         s.release(iPermits);
      }
   }
}
