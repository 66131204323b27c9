/*
 * Checks the daemon's lifecycle through init, start and stop. With three paths (target properties
 * file, autoupdate directory, root install directory), start must publish the two directories as
 * the lax.dir and lax.root.install.dir system properties and leave at least one new non-daemon
 * thread running, and stop must end each such thread. The second test expects no arguments, a root
 * install path that is a file, or a target without VERSION to fail with a message naming the
 * reason.
 */
package com.talrolia.agents.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class AutoUpdateDaemonTest
{
   private File autoupdateDir;
   private File installDir;

   @Before
   public void setUp()
   {
      // Both properties are cleared first because start is expected to set them, and a value left
      // by an earlier test would let the property assertions pass without it.
      System.clearProperty("lax.dir");
      System.clearProperty("lax.root.install.dir");
      autoupdateDir = TestFiles.emptyDir("daemon-au");
      installDir = TestFiles.emptyDir("daemon-install");
   }

   @Test
   public void startsOnThreeArgumentsAndStopEndsItsTasks() throws Exception
   {
      File target = TestFiles.targetFile("daemon.properties", "PRODUCT=demo", "VERSION=1.0");
      // Threads alive before start, so the threads start creates can be told apart from those the
      // JVM or earlier tests already run.
      Set<Thread> before = Thread.getAllStackTraces().keySet();

      AutoUpdateDaemon daemon = new AutoUpdateDaemon();
      daemon.init(new String[] { target.getPath(), autoupdateDir.getPath(), installDir.getPath() });
      daemon.start();

      assertEquals(autoupdateDir.getPath(), System.getProperty("lax.dir"));
      assertEquals(installDir.getPath(), System.getProperty("lax.root.install.dir"));
      Set<Thread> started = new HashSet<Thread>();
      for (Thread thread : Thread.getAllStackTraces().keySet())
      {
         // Daemon threads are skipped; only non-daemon threads would keep the JVM alive, and those
         // are the ones stop must end.
         if (!before.contains(thread) && !thread.isDaemon())
         {
            started.add(thread);
         }
      }
      assertFalse("start() schedules the periodic tasks", started.isEmpty());

      daemon.stop();
      for (Thread thread : started)
      {
         // Each thread gets up to five seconds, so one that never ends fails the test instead of
         // hanging it.
         thread.join(5000);
         assertFalse("stop() ends " + thread.getName(), thread.isAlive());
      }
   }

   @Test
   public void startFailsWithoutTargetOrUsableSettings() throws Exception
   {
      try
      {
         new AutoUpdateDaemon().init(new String[0]);
         fail("no argument");
      }
      catch (IllegalArgumentException expected)
      {
         assertEquals("No target product specified.", expected.getMessage());
      }

      File target = TestFiles.targetFile("daemon.properties", "PRODUCT=demo", "VERSION=1.0");
      File notADir = TestFiles.targetFile("not-a-dir.properties");
      assertStartFails(target, notADir, "is not a directory");

      System.clearProperty("lax.root.install.dir");
      File noVersion = TestFiles.targetFile("no-version.properties", "PRODUCT=demo");
      assertStartFails(noVersion, installDir, "No value for 'VERSION'");
   }

   /**
    * Init and start are both inside the try because the reason may surface from either; stop is
    * reached only if neither threw. Any exception type is accepted as long as its message contains
    * the reason.
    */
   private void assertStartFails(File target, File rootInstallDir, String reason)
   {
      AutoUpdateDaemon daemon = new AutoUpdateDaemon();
      try
      {
         daemon.init(new String[] { target.getPath(), autoupdateDir.getPath(), rootInstallDir.getPath() });
         daemon.start();
         daemon.stop();
         fail("started with " + target + " and " + rootInstallDir);
      }
      catch (Exception expected)
      {
         assertTrue(expected.getMessage(), expected.getMessage().contains(reason));
      }
   }
}
