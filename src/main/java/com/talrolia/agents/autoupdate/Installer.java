package com.talrolia.agents.autoupdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Perform update installation by expanding the archive, running the installer
 * scripts, and extracting the install image.
 */
public class Installer
{
   private static final Log log = LogFactory.getLog( Installer.class );

   private final Update update;
   private final PlatformAdaptor adaptor;
   private final Properties properties = new Properties();
   private final String existingVersion;

   private File preScript;
   private File postScript;
   private File image;
   
   /**
    * Prepare to install an update.
    * 
    * @param preparedUpdate
    *            the prepared update archive and target.
    * @throws IOException if the update archive cannot be read
    */
   public Installer(Update preparedUpdate) throws IOException
   {
      adaptor = PlatformAdaptor.instance();
      
      if (!preparedUpdate.getSource().canRead())
      {
         throw new IOException(String.format("Cannot read update archive '%s'", preparedUpdate.getSource().getAbsolutePath()));
      }

      update = preparedUpdate;
      existingVersion = preparedUpdate.getTarget().getVersion();
   }

   /**
    * Expand the update and run the pre-install scripts. 
    * 
    * @return true if successful
    */
   public boolean initialize()
   {
      String updateVersion = null;
      
      try
      {
         expand();
         
         updateVersion = properties.getProperty( Configuration.VERSION );

         if ( updateVersion == null )
         {
            log.error("Update initialization failed: version number missing in archive");

            cleanup();
            
            return false;
         }
         
         update.setVersion(updateVersion);
         
         if ( updateVersion.equals(existingVersion) )
         {
            log.warn( "Update initialization aborting: update version same as installed version" );
            
            cleanup();
            
            return false;
         }

         exec(preScript);

         return true;
      }
      catch (Throwable t)
      {
         log.error("Update initialization failed", t);
         
         cleanup();

         return false;
      }
   }

   /**
    * Get the properties loaded from the update archive's update.properties.
    *   
    * @return Properties
    */
   public Properties getProperties()
   {
      return properties;
   }
   
   /**
    * Install the update.
    * 
    * @return true if the update executed successfully
    */
   public boolean execute()
   {
      try
      {
         writeImage();
         exec(postScript);
         return true;
      }
      catch (Throwable t)
      {
         log.error("Update execution failed", t);
         return false;
      }
      finally
      {
         cleanup();
      }
   }

   /*
    * Expand the archive, locate the files we expect and load properties from
    * update.properties if it exists.
    */
   private void expand() throws IOException
   {
      log.info("Expanding update archive");

      Util.unzip(update.getSource(), update.getTempDir());

      File[] files = update.getTempDir().listFiles();
      
      if ( files == null )
      {
         return;
      }

      FileInputStream propertyStream = null;

      for (File file : files)
      {
         String n = file.getName();
         if (n.equals("pre" + adaptor.getScriptSuffix()))
         {
            preScript = file;
         }
         else if (n.equals("post" + adaptor.getScriptSuffix()))
         {
            postScript = file;
         }
         else if (n.equals("image.zip"))
         {
            image = file;
         }
         else if (n.equals("update.properties"))
         {
            propertyStream = new FileInputStream(file);
            properties.load(propertyStream);
            if (propertyStream != null)
               propertyStream.close();
         }
      }
      log.info(String.format("Update archive expanded to '%s'", update.getTempDir().getAbsolutePath()));
   }
   
   /*
    * Execute the given script. This runs the installer scripts which are
    * assumed to be .bat or .sh depending on the platform.
    * 
    * The stdout stream will be logged. A non-zero exit code throws an IOException
    * that carries the stderr stream.
    */
   private void exec(File script) throws IOException, InterruptedException
   {
      if (script != null)
      {
         String command = makeSafeScriptPath(script.getPath());
         log.info(String.format("Executing script: '%s'", command));
         
         StringBuilder stdOut = new StringBuilder();
         StringBuilder errOut = new StringBuilder();
         
         int rc = adaptor.shellExec(command, stdOut, errOut, null );
         
         log.info( String.format( "'%s' stdout = %s", command, stdOut.toString() ) );
         
         if (rc != 0)
         {
            throw new IOException(String.format("Execution of '%s' failed; rc=%d\nstderr = %s", command, rc, errOut.toString() ));
         }

         log.info(String.format("'%s' script execution complete", command));
      }
   }
   
   private String makeSafeScriptPath( String file )
   {
      if ( ! adaptor.getFamily().equals( PlatformAdaptor.Family.WINDOWS ) &&  file.contains(" ") )
      {
         file = file.replaceAll( " ", "\\\\ " );
      }
      return file;
   }

   private void writeImage() throws IOException
   {
      if (image == null)
      {
         log.info("No install image archive present");
      }
      else
      {
         log.info("Expanding install image");
         Util.unzip(image, update.getTarget().getInstallLocation());
         log.info("Install image expanded");
      }
   }

   private void cleanup()
   {
      log.info("Cleaning up temporary directory");
      Util.deleteDir(update.getTempDir());
      log.info("Deleting update source");
      update.getSource().delete();
   }
}
