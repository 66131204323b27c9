package com.talrolia.agents.autoupdate;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Daemon for the autoupdate services.
 * 
 * <pre>
 * This daemon lifecycle is:
 * 
 * 1. <code>main()</code>
 * 2. <code>init()</code>
 * 3. <code>start()</code>
 * <p/>
 * For clean shutdown, stop() is registered to run during the JVM shutdown hook, 
 * which stops the periodic tasks.
 * </pre>
 */
public class AutoUpdateDaemon
{
   private static final Log log = LogFactory.getLog( AutoUpdateDaemon.class );

   private final AtomicBoolean run = new AtomicBoolean( false );
   private final ScheduledExecutorService periodicTasks = Executors.newScheduledThreadPool(2);
   private String targetFilename;

   public static void main(String[] args)
   {
      final AutoUpdateDaemon daemon = new AutoUpdateDaemon();
      try
      {
         daemon.init(args);
         daemon.start();

         Runtime.getRuntime().addShutdownHook(new Thread()
         {
            @Override
            public void run()
            {
               daemon.stop();
            }
         });
      }
      catch ( Exception e )
      {
         log.fatal( "Auto update startup failed", e );
         System.exit(1);
      }
   }

   /**
    * Initialize the service objects.
    * 
    * @param args
    *            the arguments. There will be either one or three.
    * @throws Exception
    *             if an error occurs during initialization.
    */
   public void init(String[] args) throws Exception
   {
      log.info("****************  AUTO-UPDATE SERVICE INITIALIZING  ****************");

      if (args.length == 0)
      {
         throw new IllegalArgumentException("No target product specified.");
      }
      else
      {
         targetFilename = args[0];
      }

      if (args.length == 3)
      {
         // always call required dir 'lax.dir'
         String laxDir = args[1];         
         // always call dir 'lax.root.install.dir'
         String rootInstallDir = args[2];
         
         if ((null == System.getProperty("lax.dir")) && !"".equals(laxDir))
         {
            System.setProperty("lax.dir", laxDir);
         }

         if ((null == System.getProperty("lax.root.install.dir")) && !"".equals(rootInstallDir))
         {
            System.setProperty("lax.root.install.dir", rootInstallDir);
         }
      }
      
      log.info("****************  AUTO-UPDATE SERVICE INITIALIZED  ****************");
   }

   /**
    * Start the daemon. Must have called init() once before calling this.
    * 
    * @throws Exception
    *             if an error occurs during startup.
    */
   public void start() throws Exception
   {
      log.info("****************  AUTO-UPDATE SERVICE STARTING  ****************");

      log.info("java class path: "+System.getProperty("java.class.path"));
      
      run.set( true );

      UpdateProcess  updateProcess = new UpdateProcess(targetFilename);
      RestartProcess restartProcess = new RestartProcess(updateProcess.getTarget());

      periodicTasks.scheduleWithFixedDelay( restartProcess, 
                                            30, 60,
                                            TimeUnit.SECONDS);

      periodicTasks.scheduleWithFixedDelay( updateProcess, 
                                            1, Configuration.getAutoupdatePollMinutes(),
                                            TimeUnit.MINUTES);

      log.info("****************  AUTO-UPDATE SERVICE STARTED  ****************");
   }

   /**
    * Called from the JVM shutdown hook.
    */
   public void stop()
   {
      try
      {
         log.info("****************  AUTO-UPDATE SERVICE STOPPING  ****************");

         run.set( false );
         
         // prevent new periodic tasks from being scheduled
         log.info( "Shutdown periodic tasks" );
         periodicTasks.shutdown();
         
         log.info("****************  AUTO-UPDATE SERVICE STOPPED  ****************");
      }
      catch ( Exception ex )
      {
         log.warn( "Error on service shutdown", ex );
      }
   }

   /**
    * Immediately shut down the periodic task executor.
    */
   public void destroy()
   {
      periodicTasks.shutdownNow();
   }
}
