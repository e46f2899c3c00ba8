package com.galrotia.pcftc.scheduler.job;

import com.galrotia.pcftc.Configure;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs the full configuration only while holding two permits of the semaphore it shares with the
 * send and receive jobs. If it cannot get them, it runs the add-dirs-only variant holding none.
 */
public class PartnerConnectConfigJob extends PartnerConnectBaseJob
{

   @Override
   public void execute(JobExecutionContext ec) throws JobExecutionException
   {
     JobDataMap jdm = ec.getJobDetail().getJobDataMap();
     try
     {
        // Get the data elements for the job.
        Semaphore semaphore = getSemaphore(jdm);
        String[] args = getArgs(jdm);
        Logger logger = getLogger(jdm);
        
        // Try to get two permits for the full config. If we can't get them,
        // we'll just do only the add-dirs-only portion.
        boolean acquired = semaphore.tryAcquire(2, 60, TimeUnit.SECONDS);
        // The wait is at most 60 seconds. On timeout no permits are held, so the else branch
        // releases nothing.
        if (acquired)
        {
           try
           {
              Configure configOp = new Configure(args, logger);
              configOp.process(PROC_FROM_SVC);
           }
           finally
           {
              // Returns exactly the two permits taken by tryAcquire.
              releaseLocks(semaphore, 2);
           }
        }
        else
        {
           // Add the add-dirs-only parameter.
           ArrayList<String> alArgs = new ArrayList<String>(args.length + 1);
           // Copies into a new array, so the args array stored in the data map never gains the
           // flag between runs.
           for (int i = 0; i < args.length; i++)
           {
              alArgs.add(args[i]);
           }
           alArgs.add("-add_dirs_only_config");
           
           // Set up and execute the Configuration operation.
           args = alArgs.toArray(new String[0]);
           Configure configOp = new Configure(args, logger);
           configOp.process(PROC_FROM_SVC);
        }
     }
     catch (Exception e)
     {
        // Any failure, including a null semaphore or null args, reaches Quartz as a
        // JobExecutionException.
        throw new JobExecutionException("Error Executing PartnerConnectConfigJob: "
           + e.getMessage(), e, false);
     }
   }
}
