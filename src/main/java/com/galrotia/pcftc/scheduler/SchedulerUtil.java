package com.galrotia.pcftc.scheduler;

import com.galrotia.pcftc.PCFTC;

import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The main class for the scheduling app. It parses the command-line and loads
 * the scheduler for manual operation.
 */
public class SchedulerUtil extends PCFTC {

	/*********************************************************** Private Data ***********************************************************/
	private Scheduler m_scheduler = null;

	/*********************************************************** Property Name Constants ************************************************/
	public static final String PROP_SCHED_INSTANCENAME = "org.quartz.scheduler.instanceName";

	/**
	 * With this set to "true", StdSchedulerFactory returns a proxy to a scheduler exported over
	 * RMI at the registry host and port below. Calls such as shutdown then act on that remote
	 * scheduler rather than a local one.
	 */
	public static final String PROP_SCHED_RMIPROXY = "org.quartz.scheduler.rmi.proxy";

	public static final String PROP_SCHED_RMIHOST = "org.quartz.scheduler.rmi.registryHost";

	public static final String PROP_SCHED_RMIPORT = "org.quartz.scheduler.rmi.registryPort";

        
	/**
	 * The main method, handles the command-line option.
	 * 
	 * @param args
	 *            The command-line option
	 */
	public static void main(String[] args) {
		// just create an instance of the class and be done
		SchedulerUtil schedUtil = new SchedulerUtil(args);

		if ((args == null) || (args.length < 1)) {
			System.out.println("Expected option: -shutdown");
			return;
		}

		// get the first arg
		String arg0 = args[0];

		// if it is for a local shutdown
		if (arg0.equalsIgnoreCase("-shutdown")) {
			// do the shutdown
			schedUtil.shutdown(true);

		}
                // if it doesn't match anything
		else {
			// write it to the console
			System.out.println("Unexpected option: " + arg0);
		}
	}

	/**
	 * A load failure is only logged here, leaving m_scheduler null; shutdown then does nothing and
	 * triggerJob throws.
	 */
	public SchedulerUtil(String[] args) {
		super();

		// init the loggers
		initRootLoggers();
		
		// parse the arguments, used later
		parseArguments(args);

                // get the quartz properties from the configuration
		Properties props = getQuartzPropertiesFromConfig();

		try {
                    m_scheduler = getScheduler(props);
                    
		// catch any errors loading the scheduler
		} catch (SchedulerException e) {
                     // log an error
                     logger.l7dlog(Level.FATAL, "scheduler_util_load_scheduler_fail", new Object[] { e.getMessage() }, null);
		}
	}

	/**
	 * Constructor for the class
	 */
	public SchedulerUtil(Properties props) throws SchedulerException {
		// Unlike the array constructor, this one lets a load failure propagate and parses no
		// arguments.
		super();

		// init the logger
		initRootLoggers();
		
		// create the scheduler
		m_scheduler = getScheduler(props);
	}


	/**
	 * Loads a ready to use Scheduler object.
	 * 
	 * @param props
	 *            The properties to use
	 *            
	 * @return The scheduler
	 */
	private Scheduler getScheduler(Properties props) throws SchedulerException {
		// StdSchedulerFactory.getScheduler gives back an existing scheduler with the same instance
		// name in this JVM. A new factory per call therefore does not create a second scheduler
		// while the first is live.

		// create the factory to use
		SchedulerFactory schedFactory = new StdSchedulerFactory(props);

		// create the scheduler to use
		Scheduler scheduler = schedFactory.getScheduler();

		// write a log entry saying the load worked
		this.logger.l7dlog(Level.INFO, "scheduler_util_load_scheduler",
				new Object[0], null);

		// The scheduler is returned without start(); a local one holds triggered jobs until it is
		// started.
		return scheduler;
	}

	/**
	 * Triggers a job given the group and job
	 * 
	 * @param sGroup
	 *            The group this job is part of
	 * 
	 * @param sJobName
	 *            The name of the job in the group sGroup
	 */
	public void triggerJob(String sGroup, String sJobName)
			throws SchedulerException {
		// make sure the scheduler is defined
		if (m_scheduler != null) {
			// call the method the trigger and schedule it
			m_scheduler.triggerJobWithVolatileTrigger(sJobName, sGroup);

			// write a log entry
			this.logger.l7dlog(Level.INFO,
					"scheduler_util_trigger_job", new Object[]{sGroup, sJobName},
					null);

			// the scheduler isn't defined
		} else {
			// raise an exception
			throw new SchedulerException(
					"Scheduler was not loaded properly, cannot trigger job");
		}
	}

	/**
	 * When a local shutdown is triggered, this class will do the job of asking
	 * the scheduling system to do a normal, local shutdown; with any jobs being
	 * managed when the shutdown is requested completing before the shutdown
	 * occurs if and only if the bWaitForJobsToComplete parameter is true.
	 * 
	 * @param bWaitForJobsToComplete
	 *            If true, then any jobs being run will be allowed to finish
	 *            before the shutdown takes place; if false, the system will be
	 *            shutdown as soon as possible with all jobs that are running
	 *            shutting down immediately.
	 */
	public void shutdown(boolean bWaitForJobsToComplete) {
		// make sure we got a scheduler
		if (m_scheduler != null) {
			// write a log entry mentioning that we have decide to shutdown the
			// scheduling service
			this.logger.l7dlog(Level.INFO,
					"scheduler_util_shutdown_scheduler_started",
					new Object[0], null);

			// call the shutdown method in the scheduler
			try {
				// bWaitForJobsToComplete tells whether or not to wait for any
				// jobs that are actively running to complete
				// before the shutdown willl occur
				m_scheduler.shutdown(bWaitForJobsToComplete);

			} catch (SchedulerException e) {
                            // Only the message is logged, not the stack trace. The "complete"
                            // entry below is written even after this failure.
                            this.logger.l7dlog(Level.FATAL,
						"scheduler_util_shutdown_scheduler_failed",
						new Object[]{e.getMessage()},
						null);
			}

			// write a log entry mentioning that we finished the shutdown call
			this.logger.l7dlog(Level.INFO,
					"scheduler_util_shutdown_scheduler_complete",
					new Object[0], null);
		}
	}

}
