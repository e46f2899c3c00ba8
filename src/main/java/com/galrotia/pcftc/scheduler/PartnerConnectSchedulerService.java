package com.galrotia.pcftc.scheduler;

import com.galrotia.pcftc.PCFTC;
import com.galrotia.pcftc.db.DBInit;
import com.galrotia.pcftc.scheduler.job.PartnerConnectBaseJob;
import com.galrotia.pcftc.scheduler.job.PartnerConnectConfigJob;
import com.galrotia.pcftc.scheduler.job.PartnerConnectReceiveJob;
import com.galrotia.pcftc.scheduler.job.PartnerConnectSendJob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.xml.JobSchedulingDataProcessor;

/**
 * This is the main class for the Scheduler. It loads all of the scheduled jobs
 * and runs the scheduler.
 */
public class PartnerConnectSchedulerService extends PCFTC {
	/**
	 * Logger set-up runs before anything else here writes a log entry, including the start entry
	 * at the end of this constructor.
	 */
	protected PartnerConnectSchedulerService(String[] args) {
		super();
		initRootLoggers();
                
		// parse the arguments
		this.m_parsedCommandArgs = this.parseArguments(args);

		// The raw array is kept as well as the parsed list because the raw array is what every job
		// receives under the "args" key.
		this.m_commandArgs = args;

		// add a start entry to the log
		this.logger.l7dlog(Level.INFO, "operation_service",
				new Object[0], null);
	}

	/**
	 * The main method that starts everything up.
	 * 
	 * @param args
	 *            The list of command arguments
	 */
	public static final void main(String[] args) {
		// create the instance
		PartnerConnectSchedulerService oSvc = new PartnerConnectSchedulerService(
				args);

		// run the main method
		oSvc.execute();
	}

	/**
	 * Locks the run file, installs the shutdown hook, then creates, schedules
	 * and starts the scheduler. Exits with RC=1 if the scheduler can't be
	 * started.
	 */
	public void execute() {
		// grab a File object for the temp file and try to lock it
		try {
			// get the file
			m_tempFile = new File("./PCSvcRun.tmp");

			// if the file doesn't exist
			if (!m_tempFile.exists())
				try {
					// create it
					m_tempFile.createNewFile();

				} catch (IOException e) {
					// A failed create only warns. lockFile opens a FileOutputStream on the same
					// path, and that creates the file when it is missing.
					this.logger.l7dlog(Level.WARN,
							"service_scheduler_lock_file_create_failed", e);
				}

			// lock the file
			this.lockFile(m_tempFile);

			// delete the file on exit
			m_tempFile.deleteOnExit();

		} catch (Exception e) {
			// An exception lands here with a warning, and the scheduler below is still created
			// and started. A lock held by another process makes tryLock return null, and
			// lockFile then ends this start-up, leaving the run file to the other process.
			this.logger.l7dlog(Level.WARN,
					"service_scheduler_lock_file_lock_failed", e);
		}

		// The hook is registered before the factory exists and checks m_schedulerFactory for null,
		// so an exit before that point still reaches the unlock step. Any exception in this block
		// ends in System.exit(1), including a bad interval from the trigger methods, and that exit
		// runs the hook.
		try {
			// set up a shutdown hook for the class (to stop the scheduler if
			// they interrupt)
			this.logger.l7dlog(Level.INFO, "service_shutdown_hook_begin",
					new Object[0], null);

			// create the instance
			ShutdownHookThread hook = new ShutdownHookThread();

			// set the daemon flag
			hook.setDaemon(true);

			// add the new hook thread
			Runtime.getRuntime().addShutdownHook(hook);

			// write a log entry
			this.logger.l7dlog(Level.INFO, "service_shutdown_hook_end",
					new Object[0], null);

			// load the properties from the config
			Properties oProperties = this.loadProperties();

			// write a log entry
			this.logger.l7dlog(Level.INFO, "service_scheduler_begin",
					new Object[0], null);

			// create the factory
			m_schedulerFactory = new StdSchedulerFactory(oProperties);

			// create the scheduler
			m_scheduler = m_schedulerFactory.getScheduler();

			// schedule all jobs
			this.scheduleJobs(m_scheduler);

			// create the history database once, before the jobs that start together each open it
			new DBInit();

			// now start the scheduler
			m_scheduler.start();

			// write an entry to the log
			this.logger.l7dlog(Level.INFO, "service_scheduler_started",
					new Object[0], null);

		} catch (Exception oEx) {
			// log the exception
			this.logger.l7dlog(Level.FATAL,
					"service_scheduler_unknown_exception", new Object[] { oEx },
					oEx);

			// exit the program
			System.exit(1);
		}
                //send email notification on service start-up if report_service_change is set to true
		Boolean startupNotify = new Boolean((String) config.get("report_service_change")).booleanValue();
		// Reached only after a successful start, since a failure above exits. new Boolean(String)
		// is true only for "true" in any case; a missing key gives null and so false.
		if (startupNotify) {
			Date date = new Date();
			String subject = this.messages.getString("startup_email_subject");
			String body = this.messages.getString("startup_email_body");
			// MessageFormat puts the date into {0} of the body in a short date and time form. A
			// single quote in the message text starts quoting, so a literal apostrophe must be
			// written as two.
			body = MessageFormat.format(body, date);
			sendEmail(subject, body);                    
		}
	}

	/**
	 * Locks the file
	 * 
	 * @param oFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	protected void lockFile(File oFile) throws FileNotFoundException,
			IOException {
		// open the file for writing
		m_fileOutputStream = new FileOutputStream(oFile);

		// get the channel and try to lock it
		m_fileChannel = m_fileOutputStream.getChannel();

		// try to lock the file
		m_fileLock = m_fileChannel.tryLock();

		// if we got the lock
		if (m_fileLock != null)
			// log a message
			this.logger.l7dlog(Level.INFO,
					"service_scheduler_lock_file_locked", null);
		else {
			// another service holds it
			this.logger.l7dlog(Level.FATAL,
					"service_scheduler_lock_file_lock_failed", null);
			System.exit(1);
		}
	}

	/**
	 * Unlocks the file
	 * 
	 * @param oFile
	 * @throws IOException
	 */
	protected void unlockFile(File oFile) throws IOException {
		// release the lock
		if (m_fileLock != null) {
			// try to release the lock
			m_fileLock.release();

			// clear the fileLock
			m_fileLock = null;
		}

		// close the channel
		if (m_fileChannel != null) {
			// try to close the channel
			m_fileChannel.close();

			// clear the channel
			m_fileChannel = null;
		}

		// close the output stream
		if (m_fileOutputStream != null) {
			// try to close the stream
			m_fileOutputStream.close();

			// clear the stream
			m_fileOutputStream = null;
		}

		// log a message
		this.logger.l7dlog(Level.INFO, "service_scheduler_lock_file_unlocked",
				null);
	}

	/**
	 * Loads the properties object that Quartz needs. The values are copied
	 * from the PartnerConnectToCustomer configuration.
	 * 
	 * @return The Properties object with a snapshot of the values from the
	 *         configuration.
	 */
	protected Properties loadProperties() {
		// putAll copies every configuration entry, Quartz keys or not, into a new Properties.
		// Entries added to or removed from config later are not seen by the factory.
		Properties oProperties = new Properties();
		
		// Currently all properties are derived as much as possible from the
		// configuration
		
		oProperties.putAll(config);
		
		return oProperties;
	}

	/**
	 * Loads the schedule data (trigger data) that tells Quartz what jobs to
	 * run, using the internally defined jobs and triggers.
	 * 
	 * @param oScheduler
	 *            The scheduler to schedule jobs with.
	 */
	protected void scheduleJobs(Scheduler oScheduler) throws SchedulerException, Exception {
		this.scheduleJobsInternally(oScheduler);
	}

	/**
	 * Schedule jobs from the XML file data.
	 * 
	 * @param oScheduler
	 *            The scheduler that will do the trigger scheduling; passed in
	 *            from the calling method.
	 */
	protected void scheduleJobsFromXML(Scheduler oScheduler) throws Exception {
		// create the processor
		JobSchedulingDataProcessor oProcessor = new JobSchedulingDataProcessor();

		// write a log entry
		this.logger.l7dlog(Level.INFO, "service_scheduler_jobs_load",
				new Object[0], null);

		// parse the file and schedule the jobs
		oProcessor.processFileAndScheduleJobs(JOB_FILE_PATH, oScheduler, true);
	}

	/**
	 * Schedule jobs from the internal data. Creates a Trigger and JobDetail for
	 * the the Send, Receive, and Config jobs so that the Scheduler can start
	 * them.
	 * 
	 * @param oScheduler
	 *            The scheduler that will do the trigger scheduling; passed in
	 *            from the calling method.
	 */
	protected void scheduleJobsInternally(Scheduler oScheduler)
			throws SchedulerException {
		// shared by all jobs, at most two of them run at once
		Semaphore jobSemaphore = new Semaphore(2, true);

		// add the jobs
		JobDetail sendJobDetail = this.createSendJobDetail(jobSemaphore);
		// Each job detail gets the same Semaphore object; creating one per job would give each job
		// its own two permits.
		JobDetail receiveJobDetail = this
				.createReceiveJobDetail(jobSemaphore);
		JobDetail configJobDetail = this
				.createConfigJobDetail(jobSemaphore);

		// add the triggers
		Trigger sendTrigger = this.createSendTrigger();
		Trigger receiveTrigger = this.createReceiveTrigger();
		Trigger configTrigger = this.createConfigTrigger();

		// write a log entry
		this.logger.l7dlog(Level.INFO, "service_scheduler_jobs_load",
				new Object[0], null);

		// schedule the jobs
		oScheduler.scheduleJob(configJobDetail, configTrigger);
		// Every job and trigger uses group "PCJobs", so names within it must stay distinct,
		// because Quartz rejects a job or trigger whose name is already stored in that group. If a
		// later call throws, the jobs already added stay in the scheduler and execute exits.
		oScheduler.scheduleJob(sendJobDetail, sendTrigger);
		oScheduler.scheduleJob(receiveJobDetail, receiveTrigger);
	}

	/**
	 * Creates and returns the Send job's JobDetail
	 * 
	 * @return The JobDetail for a Send JobDetail
	 */
	protected JobDetail createSendJobDetail(Semaphore oSemaphore) {
		// create the job detail
		JobDetail oJobDetail = new JobDetail(PartnerConnectBaseJob.PC_SEND_JOB_NAME,
				PartnerConnectBaseJob.PC_JOB_GROUP,
				PartnerConnectSendJob.class);

		// add the item(s)
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.ARGS, m_commandArgs);
		// Jobs depend on getting this very object back. A job store that serializes the data map
		// would give each job its own copy, and the shared limit would be lost.
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.SEMAPHORE, oSemaphore);
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.LOGGER, log4jlogger);

		// return the job
		return oJobDetail;
	}

	/**
	 * Creates and returns the Receive job's JobDetail
	 * 
	 * @return The JobDetail for a Receive JobDetail
	 */
	protected JobDetail createReceiveJobDetail(Semaphore oSemaphore) {
		// create the job detail
		JobDetail oJobDetail = new JobDetail(PartnerConnectBaseJob.PC_RECEIVE_JOB_NAME,
				PartnerConnectBaseJob.PC_JOB_GROUP,
				PartnerConnectReceiveJob.class);

		// add the items
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.ARGS, m_commandArgs);
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.SEMAPHORE, oSemaphore);
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.LOGGER, log4jlogger);

		// return the job
		return oJobDetail;
	}

	/**
	 * 
	 * Creates and returns the Configuration job's JobDetail
	 * 
	 * @return The JobDetail for a Configuration JobDetail
	 */
	protected JobDetail createConfigJobDetail(Semaphore oSemaphore) {
		// create the job detail
		JobDetail oJobDetail = new JobDetail(PartnerConnectBaseJob.PC_CONFIG_JOB_NAME,
				PartnerConnectBaseJob.PC_JOB_GROUP,
				PartnerConnectConfigJob.class);

		// add the items
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.ARGS, m_commandArgs);
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.SEMAPHORE, oSemaphore);
		oJobDetail.getJobDataMap().put(PartnerConnectBaseJob.LOGGER, log4jlogger);

		// return the job
		return oJobDetail;
	}

	/**
	 * Creates and returns the Send job's Trigger. It is recurring every
	 * "time.interval.send" minutes.
	 * 
	 * @return The Trigger for a Send Job
	 */
	protected Trigger createSendTrigger() throws SchedulerException {
		// define the interval
		int iInterval = 0;

		// The value is a whole number of minutes, e.g. "15" fires every 15 minutes from now until
		// endTime. A missing key passes null to parseInt, which also throws NumberFormatException,
		// as do surrounding spaces such as " 15". The SchedulerException raised here makes execute
		// exit with RC=1. A non-String value raises ClassCastException, which is not caught here.
		try {
			// get the interval
			iInterval = Integer.parseInt((String) this.config.get("time.interval.send"));

		} catch (NumberFormatException nfe) {
			// write a log entry
			this.logger.l7dlog(Level.ERROR,
					"service_scheduler_number_format_exception",
					new Object[] { nfe }, nfe);

			// raise an exception
			throw new SchedulerException(
					"Error parsing send time interval: " + nfe.getMessage());
		}

		// create the trigger
		Trigger oTrigger = TriggerUtils.makeMinutelyTrigger(iInterval);

		// set the name
		oTrigger.setName(PartnerConnectBaseJob.PC_SEND_TRIGGER_NAME);

		// set the group
		oTrigger.setGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the job name
		oTrigger.setJobName(PartnerConnectBaseJob.PC_SEND_JOB_NAME);

		// set the job group
		oTrigger.setJobGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the time to start running it
		oTrigger.setStartTime(new Date()); // now

		// set the time to stop running it
		oTrigger.setEndTime(this.endTime); // hard coded date/time

		// return the trigger
		return oTrigger;
	}

	/**
	 * Creates and returns the Receive job's Trigger. It is recurring every
	 * "time.interval.receive" minutes.
	 * 
	 * @return The Trigger for a Receive Job
	 */
	protected Trigger createReceiveTrigger() throws SchedulerException {
		// define the interval
		int iInterval = 0;

		// Same parsing rules as the send interval, read from "time.interval.receive". The job name
		// and group set below must match those in createReceiveJobDetail.
		try {
			// get the interval
			iInterval = Integer.parseInt((String) this.config
					.get("time.interval.receive"));

		} catch (NumberFormatException nfe) {
			// write a log entry
			this.logger.l7dlog(Level.ERROR,
					"service_scheduler_number_format_exception",
					new Object[] { nfe }, nfe);

			// raise an exception
			throw new SchedulerException(
					"Error parsing receive time interval: " + nfe.getMessage());
		}

		// create the trigger
		Trigger oTrigger = TriggerUtils.makeMinutelyTrigger(iInterval);

		// set the name
		oTrigger.setName(PartnerConnectBaseJob.PC_RECEIVE_TRIGGER_NAME);

		// set the group
		oTrigger.setGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the job name
		oTrigger.setJobName(PartnerConnectBaseJob.PC_RECEIVE_JOB_NAME);

		// set the job group
		oTrigger.setJobGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the time to start running it
		oTrigger.setStartTime(new Date()); // now

		// set the time to stop running it
		oTrigger.setEndTime(this.endTime); // hard coded date/time

		// return the trigger
		return oTrigger;
	}

	/**
	 * Creates and returns the Configuration job's Trigger. It is recurring
	 * every "time.interval.configure" minutes, starting now and ending at a
	 * hard-coded date/time far in the future.
	 * 
	 * @return The Trigger for a Configuration Job
	 */
	protected Trigger createConfigTrigger() throws SchedulerException {
		// define the interval
		int iInterval = 0;

		// Read from "time.interval.configure"; "720" gives one run every 12 hours. The trigger's
		// job name and group must match createConfigJobDetail.
		try {
			// get the interval
			iInterval = Integer.parseInt((String) this.config.get("time.interval.configure"));

		} catch (NumberFormatException nfe) {
			// write a log entry
			this.logger.l7dlog(Level.ERROR,
					"service_scheduler_number_format_exception",
					new Object[] { nfe }, nfe);

			// raise an exception
			throw new SchedulerException(
					"Error parsing configure time interval: " + nfe.getMessage());
		}

		// create the trigger
		Trigger oTrigger = TriggerUtils.makeMinutelyTrigger(iInterval);

		// set the name
		oTrigger.setName(PartnerConnectBaseJob.PC_CONFIG_TRIGGER_NAME);

		// set the group
		oTrigger.setGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the job name
		oTrigger.setJobName(PartnerConnectBaseJob.PC_CONFIG_JOB_NAME);

		// set the job group
		oTrigger.setJobGroup(PartnerConnectBaseJob.PC_JOB_GROUP);

		// set the time to start running it
		oTrigger.setStartTime(new Date()); // now

		// set the time to stop running it
		oTrigger.setEndTime(this.endTime); // hard coded date/time

		// return the trigger
		return oTrigger;
	}

	/**
	 * A member class that manages the shutdown hook when the class unloads. It
	 * shuts down the scheduler, unlocks the run file and optionally sends a
	 * notification e-mail.
	 */
	protected class ShutdownHookThread extends Thread {

		/**
		 * The method the Hook calls when it triggers.
		 */
		@Override
		public void run() {
			// if there is a factory
			if (m_schedulerFactory != null) {
				// shutdown(false) returns without waiting for running jobs, so JVM exit is not
				// held up by a job in progress.
				try {
					if (logger != null) {
						logger.l7dlog(Level.INFO,
								"service_shutdown_hook_called",
								new Object[] { new Date().toString() },
								null);
					}

					// now shutdown the scheduler factory
					m_schedulerFactory.getScheduler().shutdown(false);

				} catch (Exception oEx) {
					// log the exception
					logger.l7dlog(Level.FATAL,
							"service_scheduler_unknown_shutdown_exception",
							new Object[] { oEx }, oEx);
				}
			}

			// try to unlock the temp file
			try {
				// Runs even when the scheduler shutdown failed, since that exception is caught
				// above. unlockFile checks each field for null, so it also copes with a start-up
				// where locking never happened. Closing the stream here, before the JVM's
				// delete-on-exit step, lets the run file be removed on platforms that refuse to
				// delete an open file.
				unlockFile(m_tempFile);

			} catch (Exception oEx) {
				// log the exception
				logger.l7dlog(Level.ERROR,
						"service_scheduler_lock_file_unlock_failed", oEx);
			}
                        
                        // The hook also runs after System.exit(1) in execute. A failed start-up
                        // can therefore send the shutdown mail without a startup mail ever having
                        // been sent.
                        Boolean shutdownNotify = new Boolean((String) config.get("report_service_change")).booleanValue();
                        if (shutdownNotify) {
                            Date date = new Date();
                            String subject = messages.getString("shutdown_email_subject");
                            String body = messages.getString("shutdown_email_body");
                            body = MessageFormat.format(body, date);
                            sendEmail(subject, body);                    
                        }                    
		}
	}

	/**
	 * Public constants
	 */
	public static final String JOB_FILE_PATH = "pcJobs.xml";

	/**
	 * The L suffix makes this a long, and every constant below multiplies it, so none of them
	 * overflows int arithmetic.
	 */
	public static final long ONE_MINUTE = 60 * 1000L;

	public static final long ONE_HOUR = 60 * ONE_MINUTE;

	public static final long ONE_DAY = 24 * ONE_HOUR;

	/**
	 * A flat 365 days, no leap days. endTime uses ten of these: 3,650 days, or 315,360,000,000 ms
	 * after the service object is created.
	 */
	public static final long ONE_YEAR = 365 * ONE_DAY;

	// default time interval in minutes to send jobs
	public static final int DEFAULT_SEND_INTERVAL = 15;

	// default time interval in minutes to receive jobs
	public static final int DEFAULT_RECEIVE_INTERVAL = 15;

	// default time interval in minutes to configure jobs (12 hours)
	public static final int DEFAULT_CONFIG_INTERVAL = 720;

	/**
	 * Protected vars are used by the class
	 */
	protected static SchedulerFactory m_schedulerFactory = null;

	protected Scheduler m_scheduler = null;

	protected List m_parsedCommandArgs = null;

	protected String[] m_commandArgs = null;

	// how far into the future it needs to be accurate
	protected Date endTime = new Date(System.currentTimeMillis() + 10 * ONE_YEAR);

	// tempory file used to lock the app

	protected File m_tempFile = null;

	// the output stream
	protected FileOutputStream m_fileOutputStream = null;

	// the channel
	protected FileChannel m_fileChannel = null;

	// the lock I own
	protected FileLock m_fileLock = null;

	// logger handed to the jobs
	protected Logger log4jlogger = null;

}
