/*
 * Runs a Receive operation as a Quartz job, using the arguments, logger and semaphore from the job
 * data and holding one semaphore permit for the whole run.
 */
package com.galrotia.pcftc.scheduler.job;

import com.galrotia.pcftc.Receive;

import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PartnerConnectReceiveJob extends PartnerConnectBaseJob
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
        
        // Get the lock, then execute the Receive Operation.
        acquireLocks(semaphore, PROC_FROM_SVC);
        try
        {
           Receive receiveOp = new Receive(args, logger);
           receiveOp.process(PROC_FROM_SVC);
        }
        finally
        {
           // In finally so the permit comes back even when Receive throws.
           releaseLocks(semaphore, PROC_FROM_SVC);
        }
     }
     catch (Exception e)
     {
        // Any failure, including interruption while waiting for the permit, is rethrown with
        // refire set to false.
        throw new JobExecutionException("Error Executing PartnerConnectReceiveJob: "
           + e.getMessage(), e, false);
     }
   }
}
