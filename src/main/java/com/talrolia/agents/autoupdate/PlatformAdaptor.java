/*
 * Hides the operating-system-specific commands used to control services and run scripts.
 * instance() picks one of four adaptors held by the Family enum by testing the prefix of os.name.
 * Each adaptor carries a shell prefix and a script suffix, and its anonymous subclass builds
 * start, stop and kill command strings. controlService turns a START or STOP action into those
 * commands and runs each one through shellExec. shellExec prepends the shell prefix and starts the
 * process, collecting stdout and stderr on a two-thread pool. The family back-reference is filled
 * in by the Family constructor, so getFamily works once the enum is initialized.
 */
package com.talrolia.agents.autoupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Adaptor that hides the OS specific commands used by the auto update service. 
 * Family defines the set of platforms we support. Each enum value holds an adaptor 
 * that manages the services for the platform through the abstract methods.
 */
public abstract class PlatformAdaptor
{
   private static final Log log = LogFactory.getLog( PlatformAdaptor.class );
   /**
    * This is the shell argv prefix; shellExec appends the command as one final argument. It is
    * null for UNKNOWN.
    */
   private final String[] shellCommand;
   private final String scriptSuffix;
   /**
    * This field is not final because the Family constructor assigns it after the adaptor object
    * has been created.
    */
   private Family family;

   // Return an instance of a subclass for the running platform. 
   public static PlatformAdaptor instance()
   {
      // Matching is by case-sensitive prefix. For example "Windows 10" gives WINDOWS, "Mac OS X"
      // gives MAC, and "SunOS" falls through to UNKNOWN.
      String osName = System.getProperty("os.name");

      if (osName == null) 
      {
         return Family.UNKNOWN.adaptor;
      } 
      if (osName.startsWith("Windows")) 
      {
         return Family.WINDOWS.adaptor;
      } 
      if (osName.startsWith("Mac")) 
      {
         return  Family.MAC.adaptor;
      } 
      if (osName.startsWith("Linux")) 
      {
         return  Family.LINUX.adaptor;
      } 
      return Family.UNKNOWN.adaptor;
   }
   
   public enum Family 
   {
       /**
        * This adaptor runs commands as /bin/bash -c "<command>", and update scripts are expected
        * to end in .sh.
        */
       LINUX   ( new PlatformAdaptor( new String[]{ "/bin/bash", "-c" }, ".sh" )
                  {
                     @Override
                     public String startServiceCommand(String serviceName)
                     {
                        return String.format("service %s start", serviceName);
                     }

                     @Override
                     public String stopServiceCommand(String serviceName)
                     {
                        return String.format("service %s stop", serviceName);
                     }

                     @Override
                     String killCommand(String serviceName)
                     {
                        // Returning null makes controlService skip the kill step when stopping.
                        return null;
                     }

                     public String statusServiceCommand(String serviceName)
                     {
                        return String.format("service %s status", serviceName);
                     }
                  } ),
       
       MAC     ( new PlatformAdaptor( new String[]{ "sh", "-c"     }, ".sh" )
                 {
                     @Override
                     public String startServiceCommand(String serviceName)
                     {
                        // One specific service name, compared case-insensitively, maps to
                        // "download"; every other name maps to "upload". The result selects the
                        // launchd plist. The -w flag clears the job's disabled flag, and -F forces
                        // the load.
                        String fileName = "ERMediaDownloader".equalsIgnoreCase( serviceName ) ? "download" : "upload";
                        return String.format("launchctl load -wF /Library/LaunchDaemons/com.talrolia.agents.media%s.plist", fileName );
                     }

                     @Override
                     public String stopServiceCommand(String serviceName)
                     {
                        String fileName = "ERMediaDownloader".equalsIgnoreCase( serviceName ) ? "download" : "upload";
                        // With unload -w the job is also marked disabled, so it stays unloaded
                        // until it is loaded again with -w.
                        return String.format("launchctl unload -w /Library/LaunchDaemons/com.talrolia.agents.media%s.plist", fileName );
                     }
                     
                     @Override
                     String killCommand(String serviceName)
                     {
                        return null;
                     }
                  } ),
                  
       /**
        * This adaptor runs commands as cmd /c "<command>". net start and net stop take the service
        * name as registered with Windows.
        */
       WINDOWS ( new PlatformAdaptor( new String[]{ "cmd", "/c"    }, ".bat" ) 
                 {
                     @Override
                     public String startServiceCommand(String serviceName)
                     {
                        return String.format("net start %s", serviceName);
                     }

                     @Override
                     public String stopServiceCommand(String serviceName)
                     {
                        return String.format("net stop %s", serviceName);
                     }

                     @Override
                     String killCommand(String serviceName)
                     {
                        // This uses the same name mapping as MAC. /T also ends child processes, /F
                        // forces termination, and /IM matches by executable name. The name is
                        // quoted because it contains spaces.
                        String imageName = serviceName.equalsIgnoreCase( "ERMediaDownloader" ) ? "Downloader" : "Uploader";
                        return String.format( "taskkill /T /F /IM \"Extreme Reach Media %s.exe\"", imageName );
                     }
                   } ),
                   
       /**
        * All commands are null here, so controlService passes null to shellExec, which returns -1
        * before the null shell prefix is touched.
        */
       UNKNOWN ( new PlatformAdaptor( null, ""               ) 
                 {
                     @Override
                     public String startServiceCommand(String serviceName) {
                        return null;
                     }

                     @Override
                     String stopServiceCommand(String serviceName) {
                        return null;
                     }

                     @Override
                     String killCommand(String serviceName)
                     {
                        return null;
                     }

                  } );
       
       /**
        * Each adaptor is created once with its enum constant, and every caller of instance() gets
        * that same shared object.
        */
       private PlatformAdaptor adaptor;

       Family( PlatformAdaptor adaptor )
       {
           this.adaptor = adaptor;
           // This back-link is what getFamily returns; Installer compares it with WINDOWS to
           // decide whether to escape spaces in script paths.
           this.adaptor.family = this;
       }
   }

   /**
    * The constructor is private, so only the anonymous subclasses nested in Family can create
    * adaptors.
    */
   private PlatformAdaptor( String[] shellCommand, String suffix )
   {
      this.shellCommand = shellCommand;
      scriptSuffix = suffix;
   }

   public String getScriptSuffix()
   {
      return scriptSuffix;
   }

   public Family getFamily()      { return family; }
   
   /**
    * Take a serviceName as registered in the operating system and return a
    * shell command to start the service. The serviceName will usually be read
    * from the agent Target configuration that is being updated.
    *
    * @param serviceName
    * @return
    */
   abstract String startServiceCommand(String serviceName);

   /**
    * Take a service name try to return a shell command to stop the service.
    *
    * @param serviceName
    * @return
    */
   abstract String stopServiceCommand(String serviceName);

   /**
    * Take a service name and return a shell command to force kill all instances of that service.
    * There is no kill all instances for unix
    *
    * @param serviceName
    * @return
    */
   abstract String killCommand(String serviceName);
   
   /**
    * controlService returns false for STATUS without running any command.
    */
   public enum ServiceAction { START, STOP, STATUS }

   public boolean controlService( String serviceName, ServiceAction action )
   {
      String command = null;
      String kill = null;
      
      if ( ServiceAction.START.equals( action ) )
      {
         command = startServiceCommand( serviceName ); 
      }
      else if ( ServiceAction.STOP.equals( action ) )
      {
         // Both commands are built up front. The stop command runs first and the kill command runs
         // after it.
         kill = killCommand( serviceName );
         command = stopServiceCommand( serviceName );      
      }
      else
      {
         return false;
      }
      
      StringBuilder outStr = new StringBuilder();
      StringBuilder errStr = new StringBuilder();
     
      // The value stays -1 if shellExec throws, so the method then returns false.
      int rc = -1;
      
      try
      {
         log.info( String.format("%s %s", action.toString().toLowerCase(), serviceName) );
         // A null command, as from UNKNOWN, returns -1 here without throwing and is logged as a
         // failure.
         rc = shellExec( command, outStr, errStr, null );

         if ( rc != 0 ) // command failed
         {
            log.error( String.format("%s %s failed: rc = %d; %s", action.name().toLowerCase(), serviceName, rc, errStr.toString() ) );
         }
      }
      catch (Exception e)
      {
         log.error( String.format("%s %s failed: rc = %d; %s", action.name().toLowerCase(), serviceName, rc, errStr.toString() ), e );
      }
      
      // The kill runs even when the stop failed or threw, and its exit code never affects the
      // return value.
      if ( ServiceAction.STOP.equals( action ) && (kill != null) )
      {
         // Fresh buffers mean a kill failure logs only the kill's own stderr.
         outStr = new StringBuilder();
         errStr = new StringBuilder();
        
         int killRc = -1;
         
         try 
         {
            log.info( String.format( "Killing other instances of: %s", serviceName ) );
            killRc = shellExec(kill, outStr, errStr, null);

            if (killRc != 0) 
            {
               log.error( String.format( "Kill of %s failed: rc = %d; %s", serviceName, killRc, errStr.toString() ) );
            }
         }
         catch (Exception e)
         {
            log.error( String.format( "Kill of %s failed: rc = %d; %s", serviceName, killRc, errStr.toString() ), e );
         }
      }
      
      // The result is true only when the start or stop command exited with 0.
      return rc == 0;     
   }

   /**
    * Runtime.exec(String) splits the command on whitespace and does not use a shell. Only stdout
    * is read, on the calling thread, until end of stream, and only then does the method wait for
    * the exit code.
    */
   public int exec( String command, StringBuffer cmdOutput, File workDir ) throws IOException, InterruptedException
   {
      log.debug( "Running command: " + command );
      
      Process process = Runtime.getRuntime().exec( command, null, workDir );
      
      log.trace( "getting stdout .. " );
      
      BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
      
      String line = null;
      
      // Lines are consumed even when cmdOutput is null, so the output pipe is still drained.
      while ( ( line = reader.readLine() ) != null )
      {
         if ( cmdOutput != null )
         {
            log.trace( "append from stdout: " + line );
            cmdOutput.append( line ).append( "\n" );            
         }
      }
      
      log.trace( "Waiting for process to terminate" );
      
      int rc = process.waitFor();
      reader.close();
      process.getErrorStream().close();
      process.getOutputStream().close();
      return rc;
   }
   
   public int shellExec( String command, StringBuilder stdOutput, StringBuilder errOutput, File workDir ) throws InterruptedException, IOException 
   {
      // A null or blank command returns -1 and starts no process.
      if ((command == null) || command.trim().length() == 0) 
      {
         log.error( "shellExec: empty Command" );
         return -1;
      } 
      
      log.debug( "Running command: " + shellCommandLine( command ) );

      // The argv is the shell prefix plus the whole command as a single element, for example
      // ["cmd", "/c", "net start X"], so the shell parses the command rather than Runtime.exec.
      int len = shellCommand.length;
      String[] cmd = new String[len + 1];

      for (int i = 0; i < len; i++) 
      {
         cmd[i] = shellCommand[i]; //For windows cmd,/c   
      }

      cmd[len] = command; //append the command to run in the shell
    
      return exec( stdOutput, errOutput, workDir, cmd );
   }

   /**
    * This builds a space-joined form used only for the debug log.
    */
   private String shellCommandLine(String command)
   {
      StringBuilder line = new StringBuilder();
      
      for ( String s : shellCommand )
      {
          line.append( s ).append( " " );
      }
      
      return line.append( command ).toString().trim();
   }
   
   private int exec( StringBuilder stdOutput, StringBuilder errOutput, File workDir, String... cmd ) throws InterruptedException, IOException
   {
      // A new two-thread pool is created on each call, one thread per output stream.
      ExecutorService stdService = Executors.newFixedThreadPool(2);
      Process process = Runtime.getRuntime().exec( cmd, null, workDir );

      Util.AsyncStreamReader stdout = null;
      Util.AsyncStreamReader stderr = null;
      
      // A null buffer means that stream is not read by this method.
      if ( stdOutput != null )
      {
         log.trace( "Starting stdout reader" );

         stdout = new Util.AsyncStreamReader( process.getInputStream(), stdOutput, "stdout reader");
         stdService.execute( stdout );
      }
      
      if ( errOutput != null )
      {
         log.trace( "Starting stderr reader" );
         
         stderr = new Util.AsyncStreamReader( process.getErrorStream(), errOutput, "stderr reader" );
         stdService.execute( stderr );
      }
      
      int rc = -1;
      
      try 
      {
         log.trace( "waiting for command" );
         rc = process.waitFor();
         log.trace( "waiting for readers to finish" );

         // shutdown lets the already-submitted readers keep running. awaitTermination then gives
         // them up to 2 seconds after the process exits to drain remaining output.
         stdService.shutdown();
         
         if ( ! stdService.awaitTermination( 2,  TimeUnit.SECONDS ) )
         {
            log.error( "Timeout waiting for readers to finish." );
         }
      }
      finally
      {
         // The finally block runs even if waitFor is interrupted: the readers are told to stop and
         // shutdownNow interrupts any reader thread still running.
         if ( stdout != null ) 
         {
            log.trace( "stopping stdout reader" );
            stdout.stopReading();
         }
         if ( stderr != null ) 
         {
            log.trace( "stopping stderr reader" );
            stderr.stopReading();
         }
         stdService.shutdownNow();
      }      
      // This is the process exit code. If waiting is interrupted, the InterruptedException
      // propagates instead of returning.
      return( rc ); 
   } 
}
