/*
 * A periodic task that restarts the target's operating-system service when its reloaded properties
 * ask for it. It asks the agent to pause first, stops the service through the platform adaptor,
 * waits 10 seconds and then starts it again. AutoUpdateDaemon schedules it every 60 seconds after
 * a 30-second initial delay. An IOException anywhere in a run is logged and ends that run, leaving
 * the next scheduled run to try again.
 */
package com.talrolia.agents.autoupdate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestartProcess implements Runnable
{
  private static final Log log = LogFactory.getLog(RestartProcess.class);

  /**
   * The platform adaptor is chosen once, when the task is constructed.
   */
  private final PlatformAdaptor adaptor = PlatformAdaptor.instance();
  private final Target target;

  public RestartProcess(Target target) throws FileNotFoundException, IOException
  {
     this.target = target;  
  }

  public Target getTarget()
  {
     return target;
  }

  @Override
  public void run()
  {
     try
     {
        target.reloadProperties();

        if ( target.isRestart() )
        {
           String serviceName = target.getServiceName();

           // The pause result is only logged: the stop and start below happen whether or not the
           // agent paused.
           if ( target.requestAgentPauseBeforeRestart() )
           {
              log.info( String.format("Service %s was gracefully shut down", serviceName) );
           }
           else
           {
              log.warn( String.format("Service %s was not gracefully shut down", serviceName) );
           }

           // The stop result is ignored, and the start below is attempted regardless.
           adaptor.controlService( serviceName, PlatformAdaptor.ServiceAction.STOP );

           //
           // give the operating system a few seconds to finish doing whatever it does to stop a service before issuing the start command
           //
           try
           {
              // An interrupted sleep is logged and swallowed, so the start still runs, possibly
              // sooner than 10 seconds.
              TimeUnit.SECONDS.sleep(10);
           }
           catch ( InterruptedException ex )
           {
              log.warn( "Sleep interrupted");
           }

           adaptor.controlService( serviceName, PlatformAdaptor.ServiceAction.START );
        }
     }
     catch (IOException e)
     {
        log.error("Failed to reload properties");
     }
  }
}
