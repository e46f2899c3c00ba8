/*
 * Builds and reconciles the local working directory tree. doConfigure makes sure the toHub,
 * archive and fromHub roots exist, fetches the trader list, and then makes each root's
 * subdirectories match that list. For broadcast users it also creates the dlToHub, dlArchive and
 * dlManifests roots and mirrors one subdirectory per .mfs manifest. process chooses between
 * running this locally and triggering a Quartz job when the program runs as a service, then
 * handles errors according to the calling mode.
 */
package com.galrotia.pcftc;

import com.galrotia.pcftc.db.DBInit;
import com.galrotia.pcftc.db.FileHistoryManager;
import com.galrotia.pcftc.scheduler.SchedulerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;

public class Configure extends PCFTC
{


  /**
   * Treats the directory as already present when it exists, or when its parent holds a directory
   * of the same name ignoring case, for example "acme" when "ACME" exists; otherwise mkdirs
   * creates it and any missing parents.
   */
  public void makeDirectory(File dir)
  {
    try
    {
      if (dir.isDirectory())
      {
        return;
      }
      String name = dir.getName();
      File parent = dir.getParentFile();
      // list returns null when the parent is missing or unreadable; the loop is then skipped and
      // mkdirs still tries to create the whole path.
      String list[] = parent.list();
      if (list != null)
      {
        for (int j = 0; j < list.length; j++)
        {
          if (name.equalsIgnoreCase(list[j]))
          {
            if ((new File(parent, list[j])).isDirectory())
            {
              return;
            }
          }
        }
      }
      if (dir.mkdirs())
      {
        logger.l7dlog(Level.INFO, "mkdir_success", new Object[]{dir}, null);
      }
      else
      {
        logger.l7dlog(Level.ERROR, "mkdir_failure", new Object[]{dir}, null);
      }
    }
    catch (SecurityException e)
    {
      // A SecurityException is logged here rather than passed on to doConfigure.
      logger.l7dlog(Level.ERROR, "mkdir_security", new Object[]{dir, e}, null);
    }
  }

  public boolean isBroadcastUser()
  {
    // A user counts as a broadcast user when any one of the three broadcast roots exists.
    return dlToHub.isDirectory() || dlArchive.isDirectory() || dlManifests.isDirectory();
  }

  /**
   * Returns each regular file name in dlManifests that ends in ".mfs", with the suffix removed, so
   * "ACME.mfs" gives "ACME". The HashSet removes duplicates, so the order is unspecified; the list
   * is empty when the directory is missing.
   */
  public java.util.List<String> getDlEntities()
  {
    java.util.HashSet<String> dlEntitiesSet = new java.util.HashSet<String>();
    java.util.List<String> dlEntitiesList = new java.util.ArrayList<String>();

    //Populate set with dl entities from manifest names:
    if (dlManifests.isDirectory())
    {
      java.io.File[] manifestFiles = dlManifests.listFiles();

      for (int i = 0; i < manifestFiles.length; ++i)
      {
        String name = manifestFiles[i].getName();
        if ((name.endsWith(".mfs") && (manifestFiles[i].isFile())))
        {
          name = name.substring(0, name.length() - 4); // Strips ".mfs"
          dlEntitiesSet.add(name);
        }
      }
    }

    if (!dlEntitiesSet.isEmpty())
    {
      dlEntitiesList.addAll(dlEntitiesSet);
    }

    return dlEntitiesList;

  }

  /**
   * Returns the union of subdirectory names under dlToHub and dlArchive with the manifest names,
   * built the same way as getDlEntities.
   */
  public java.util.List<String> getDlEntitiesOld()
  {
    java.util.HashSet<String> dlEntitiesSet = new java.util.HashSet<String>();
    java.util.List<String> dlEntitiesList = new java.util.ArrayList<String>();

    //Populate set with dl entities from to_hub dir
    if (dlToHub.isDirectory())
    {

      java.io.File[] entityDirs = dlToHub.listFiles();

      for (int i = 0; i < entityDirs.length; ++i)
      {
        if (entityDirs[i].isDirectory() && (!entityDirs[i].equals(".")) && (!entityDirs[i].equals("..")))
        {
          dlEntitiesSet.add(entityDirs[i].getName());
        }
      }
    }

    //Populate set with dl entities from Archive dir
    if (dlArchive.isDirectory())
    {

      java.io.File[] entityDirs = dlArchive.listFiles();

      for (int i = 0; i < entityDirs.length; ++i)
      {
        if (entityDirs[i].isDirectory() && (!entityDirs[i].equals(".")) && (!entityDirs[i].equals("..")))
        {
          dlEntitiesSet.add(entityDirs[i].getName());
        }
      }
    }


    //Populate set with dl entities from manifest names:
    if (dlManifests.isDirectory())
    {
      java.io.File[] manifestFiles = dlManifests.listFiles();

      for (int i = 0; i < manifestFiles.length; ++i)
      {
        String name = manifestFiles[i].getName();
        if ((name.endsWith(".mfs") && (manifestFiles[i].isFile())))
        {
          name = name.substring(0, name.length() - 4); // Strips ".mfs"
          dlEntitiesSet.add(name);
        }
      }
    }



    if (!dlEntitiesSet.isEmpty())
    {
      dlEntitiesList.addAll(dlEntitiesSet);
    }

    return dlEntitiesList;

  }

  /**
   * Uses the manifest names as the wanted set of subdirectories under both dlToHub and dlArchive.
   * Each missing one is created with mkdir, which makes only one level, so the roots must already
   * exist; doConfigure calls createRootBroadcastDirs first. Names are matched case-sensitively
   * here, unlike in reconfigureDirectories.
   */
  public void synchBroadcastSubdirs()
  {

    java.util.HashSet<String> dlEntitiesSet = new java.util.HashSet<String>();
    java.util.List<String> dlEntitiesList = new java.util.ArrayList<String>();

    //Populate set with dl entities from manifest names:
    if (dlManifests.isDirectory())
    {
      java.io.File[] manifestFiles = dlManifests.listFiles();

      for (int i = 0; i < manifestFiles.length; ++i)
      {
        String name = manifestFiles[i].getName();
        if ((name.endsWith(".mfs") && (manifestFiles[i].isFile())))
        {
          name = name.substring(0, name.length() - 4); // Strips ".mfs"
          dlEntitiesSet.add(name);
        }
      }
    }

    dlEntitiesList.addAll(dlEntitiesSet);

    for (int i = 0; i < dlEntitiesList.size(); ++i)
    {
      String dlName = dlEntitiesList.get(i);

      java.io.File toHubSubDir = new File(dlToHub, dlName);
      if (!toHubSubDir.isDirectory())
      {
        if (toHubSubDir.mkdir())
        {
          logger.l7dlog(Level.INFO, "dltohub_directory_created", new java.lang.Object[]{dlName}, null);
        }
        else
        {
          logger.l7dlog(Level.ERROR, "dltohub_directory_failed_creation", new java.lang.Object[]{dlName}, null);
        }
      }

      java.io.File archiveSubDir = new File(dlArchive, dlName);
      if (!archiveSubDir.isDirectory())
      {
        if (archiveSubDir.mkdir())
        {
          logger.l7dlog(Level.INFO, "dltohubarchive_directory_created", new java.lang.Object[]{dlName}, null);
        }
        else
        {
          logger.l7dlog(Level.ERROR, "dltohubarchive_directory_failed_creation", new java.lang.Object[]{dlName}, null);
        }
      }
    }

    // Go through to_hub and remove unused subdirs:
    java.io.File[] toHubSubdirs = dlToHub.listFiles();
    for (int i = 0; i < toHubSubdirs.length; ++i)
    {
      if (toHubSubdirs[i].isDirectory())
      {
        String subDirName = toHubSubdirs[i].getName();
        if (!dlEntitiesSet.contains(subDirName))
        {
          // Unwanted subdirectories are removed only when empty; a non-empty one is kept and
          // logged as an error so its files survive.
          if (toHubSubdirs[i].listFiles().length == 0)
          {
            if (toHubSubdirs[i].delete())
            {
              logger.l7dlog(Level.INFO, "broadcast_directory_removed", new Object[]{dlToHub.getName(), subDirName}, null);
            }
            else
            {
              logger.l7dlog(Level.ERROR, "broadcast_remove_directory_failure",
                  new Object[]{dlToHub.getName(), subDirName}, null);
            }

          }
          else
          {
            logger.l7dlog(Level.ERROR, "broadcast_directory_unused_nonempty",
                new Object[]{dlToHub.getName(), subDirName}, null);
          }

        }
      }

    }

    // Go through dl_archive and remove unused subdirs:
    java.io.File[] dlArcSubdirs = dlArchive.listFiles();
    for (int i = 0; i < dlArcSubdirs.length; ++i)
    {
      if (dlArcSubdirs[i].isDirectory())
      {
        String subDirName = dlArcSubdirs[i].getName();
        if (!dlEntitiesSet.contains(subDirName))
        {
          if (dlArcSubdirs[i].listFiles().length == 0)
          {
            if (dlArcSubdirs[i].delete())
            {
              logger.l7dlog(Level.INFO, "broadcast_directory_removed", new Object[]{dlArchive.getName(), subDirName},
                  null);
            }
            else
            {
              logger.l7dlog(Level.ERROR, "broadcast_remove_directory_failure",
                  new Object[]{dlArchive.getName(), subDirName}, null);
            }

          }
          else
          {
            logger.l7dlog(Level.ERROR, "broadcast_directory_unused_nonempty",
                new Object[]{dlArchive.getName(), subDirName}, null);
          }

        }
      }

    }

  }

  /**
   * Each root is created with a single-level mkdir, so the parent of each root must already exist.
   */
  public void createRootBroadcastDirs()
  {

    if (!dlToHub.isDirectory())
    {
      if (dlToHub.mkdir())
      {
        logger.l7dlog(Level.INFO, "dltohub_rootdir_created", new Object[]{}, null);
      }
      else
      {
        logger.l7dlog(Level.ERROR, "dltohub_rootdir_failed_creation", new Object[]{}, null);
      }
    }

    if (!dlArchive.isDirectory())
    {
      if (dlArchive.mkdir())
      {
        logger.l7dlog(Level.INFO, "dltohubarchive_rootdir_created", new Object[]{}, null);
      }
      else
      {
        logger.l7dlog(Level.ERROR, "dltohubarchive_rootdir_failed_creation", new Object[]{}, null);
      }
    }

    if (!dlManifests.isDirectory())
    {
      if (dlManifests.mkdir())
      {
        logger.l7dlog(Level.INFO, "dlmanifests_rootdir_created", new Object[]{}, null);
      }
      else
      {
        logger.l7dlog(Level.ERROR, "dlmanifests_rootdir_failed_creation", new Object[]{}, null);
      }
    }

  }

  /**
   * Makes the subdirectories of base match the names in ideal. A name found exactly, or else
   * ignoring case, is dropped from both lists. What remains in create is then made and what
   * remains in delete is removed. Example: ideal ["A","b"] with existing ["A","B","C"] leaves
   * create empty and delete ["C"].
   */
  public void reconfigureDirectories(File base, List ideal)
  {
    // Works on a copy, so the caller's list, which is shared across three calls, is not changed.
    List create = new ArrayList(ideal);
    List delete = new ArrayList();
    File[] files = base.listFiles();
    for (int i = 0, len = files.length; i < len; i++)
    {
      File f = files[i];
      String name = f.getName();
      if (f.isDirectory() && !name.equals(".") && !name.equals(".."))
      {
        delete.add(name);
      }
    }
    Iterator iter = create.iterator();
    while (iter.hasNext())
    {
      String name = (String) iter.next();
      // An exact match is tried first, so a case-only match cannot take a name that has an exact
      // twin.
      if (delete.remove(name))
      {
        iter.remove();
        continue;
      }
      for (int n = 0, len = delete.size(); n < len; n++)
      {
        String n2 = (String) delete.get(n);
        if (name.equalsIgnoreCase(n2))
        {
          // After the removal by index the loop breaks, so the stale len bound is never used
          // again.
          delete.remove(n);
          iter.remove();
          break;
        }
      }
    }
    iter = create.iterator();
    while (iter.hasNext())
    {
      String name = (String) iter.next();
      makeDirectory(new File(base, name));
    }
    // Only the exact string "true" turns off deletion; then extra directories are only added,
    // never removed.
    boolean configAddOnly = "true".equals(config.get("add_dirs_only_config"));
    if (!configAddOnly)
    {
      iter = delete.iterator();
      while (iter.hasNext())
      {
        String name = (String) iter.next();
        File f = new File(base, name);
        try
        {
          // File.delete removes only an empty directory, so a directory that still holds files
          // shows up as rmdir_failure.
          if (f.delete())
          {
            logger.l7dlog(Level.INFO, "rmdir_success", new Object[]{f}, null);
          }
          else
          {
            logger.l7dlog(Level.ERROR, "rmdir_failure", new Object[]{f}, null);
          }
        }
        catch (SecurityException e)
        {
          logger.l7dlog(Level.ERROR, "rmdir_security", new Object[]{f, e}, null);
        }
      }
    }
  }

  public void doConfigure()
  {
    setStatus(0, "Checking local directories");
    makeDirectory(toHub);
    makeDirectory(archive);
    makeDirectory(fromHub);

    // If any root still isn't a directory after makeDirectory, the rest is skipped and status
    // never reaches 100.
    if (toHub.isDirectory() &&
        archive.isDirectory() &&
        fromHub.isDirectory())
    {
      setStatus(25, "Synching Configuration with Hub");
      // One trader list defines the subdirectories of all three roots, so they stay aligned with
      // each other.
      List traders = getTraders();
      setStatus(75, "Rechecking directories");
      reconfigureDirectories(toHub, traders);
      reconfigureDirectories(archive, traders);
      reconfigureDirectories(fromHub, traders);
      setStatus(85, "Finalizing configuration");
      // Update subdirectories for broadcast users:
      if (isBroadcastUser())
      {
        //Create root if not already existing:
        createRootBroadcastDirs();

        //Synch subdirectories:
        synchBroadcastSubdirs();
      }



      setStatus(100, "Success");
    }
  }

  /**
   * Hands configuration to the scheduler by firing job PCConfigJob in group PCJobs, using Quartz
   * properties read from the config.
   */
  public void triggerConfigure() throws SchedulerException
  {
    logger.l7dlog(Level.INFO, "scheduler_trigger_job", new Object[]{"PCJobs", "PCConfigJob"}, null);
    Properties props = getQuartzPropertiesFromConfig();
    SchedulerUtil schedUtil = new SchedulerUtil(props);
    schedUtil.triggerJob("PCJobs", "PCConfigJob");
  }

  public static void main(String[] args)
  {
    Configure app = new Configure(args, null);
    app.process(PROC_FROM_CMD);
  }

  /**
   * A non-null argLogger selects a class logger instead of the root loggers; the argument itself
   * is not stored. lenient is set before parseArguments runs, and unknown leftover arguments are
   * logged as fatal before the constructor returns early.
   */
  public Configure(String[] args, Logger argLogger)
  {
    if (argLogger != null)
    {
      initClassLogger(getClass());
    }
    else
    {
      initRootLoggers();
    }
    logger.l7dlog(Level.INFO, "operation_configure", new Object[]{}, null);
    lenient = true;
    List remains = parseArguments(args, false);
    if (remains.size() > 0)
    {
      logger.l7dlog(Level.FATAL, "unknown_args", new Object[]{remains}, null);
      return;
    }
  }

  public void process(int iProcessMode)
  {
    boolean error = false;
    setStrictExceptionMode(true);
    try
    {
      if (configFileEncrypted)
      {
        // When the config file is encrypted, the password expiration check runs first and can stop
        // the work before any directory changes are made.
        checkINIFilePasswordExpiration();
      }
      // A service that is running but not called from the service path triggers the scheduled job
      // instead of configuring in this process.
      if (isRunningAsService() && (iProcessMode != PROC_FROM_SVC))
      {
        triggerConfigure();
      }
      else
      {
        new DBInit();
        doConfigure();
      }
      // FileHistoryManager is created after either branch, including the one that only triggers
      // the job.
      new FileHistoryManager();
    }
    catch (SchedulerException se)
    {
      // A scheduler failure is logged but does not set error, so a command-line run does not exit
      // with 1.
      logger.l7dlog(Level.FATAL, "trigger_configure_manual_exception", new Object[]{se}, se);
    }
    catch (Bailout e)
    {
      error = true;
      if (iProcessMode == PROC_FROM_GUI)
      {
        // GUI callers get a fresh Bailout carrying the same message; the other modes rely on error
        // and the check below.
        throw new Bailout(e.getMessage());
      }
    }
    catch (ThreadDeath e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      // The stack trace is logged only when both debug and verbose are set.
      if (debug && verbose)
      {
        logger.l7dlog(Level.FATAL, "unknown_exception", new Object[]{e}, e);
      }
      else
      {
        logger.l7dlog(Level.FATAL, "unknown_exception", new Object[]{e}, null);
      }
      error = true;
      if (iProcessMode == PROC_FROM_GUI)
      {
        throw new Bailout();
      }
    }
    finally
    {
      // sendEmail runs on every path, including rethrown Bailout and ThreadDeath.
      sendEmail();
    }
    if (error)
    {
      // Only command-line runs end the JVM on error; GUI and service callers have already had
      // Bailout thrown, or are simply returned to.
      if (iProcessMode == PROC_FROM_CMD)
      {
        System.exit(1);
      }
    }
  }

}
