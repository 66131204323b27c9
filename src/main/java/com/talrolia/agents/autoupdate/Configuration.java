/*
 * Reads the autoupdate settings from JVM system properties. There are two directories and a poll
 * interval. Each directory is looked up through an ordered list of property keys. The first key
 * with a non-empty value decides the result: that value must name an existing, writable directory,
 * or a FileNotFoundException is thrown, and later keys are not tried. The poll interval falls back
 * to one minute when its property is absent or is not a whole number. The public string constants
 * are property names that other classes use as keys, for example VERSION when reading update
 * properties.
 */
package com.talrolia.agents.autoupdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Configuration
{
   private static final Log log = LogFactory.getLog( Configuration.class );

   final static String AUTOUPDATE_DIR_KEY         = "talrolia.autoupdate.dir";
   final static String ROOT_INSTALL_DIR_KEY       = "talrolia.root.install.dir";
   final static String AUTOUPDATE_POLL_MINUTES_KEY = "talrolia.autoupdate.poll.minutes";


   /**
    * The order is the lookup order. The lax key comes first, and AutoUpdateDaemon.init sets it
    * from its third argument when the property is unset and the argument is non-empty, so that
    * argument overrides the other two keys.
    */
   private final static String[] ROOT_INSTALL_DIR_KEYS =
   { "lax.root.install.dir", Configuration.ROOT_INSTALL_DIR_KEY, "install4j.appDir" };

   /**
    * The same first-wins order applies. "lax.dir" can be set from the daemon's second argument, so
    * it takes priority over AUTOUPDATE_DIR_KEY.
    */
   private final static String[] AUTOUPDATE_DIR_KEYS = 
   { "lax.dir", Configuration.AUTOUPDATE_DIR_KEY};

   public final static String PRODUCT = "PRODUCT";
   public final static String VERSION = "VERSION";
   public final static String UPDATE_RESOURCE_URI = "UPDATE_RESOURCE_URI";
   public final static String SERVICE_NAME = "SERVICE_NAME";
   public final static String RESTART = "Restart";

   /**
    * Get the install directory of the product container, which is the endpoint
    * for recursive zip process. 
    * 
    * @return root directory for recursive expand of install image.
    * @throws FileNotFoundException if a root install directory could not be found
    */
   public static File getRootInstallDir() throws FileNotFoundException
   {
      return getDirFromSystemProperty(ROOT_INSTALL_DIR_KEYS, "root installation directory");
   }

   /**
    * Get the directory where the autoupdate staging and watch directories are located.
    * 
    * @return autoupdate directory
    * @throws FileNotFoundException if no directory could be found
    */
   public static File getAutoUpdateDir() throws FileNotFoundException
   {
      return getDirFromSystemProperty( AUTOUPDATE_DIR_KEYS, "auto update directory");
   }


   /**
    * Get the time period in minutes between execution of the install image scanner.
    * 
    * @return the autoupdate period
    */
   public static long getAutoupdatePollMinutes()
   {
      // This default is returned when the property is missing or fails to parse.
      long autoupdatePollMinutes = 1;
      
      String minutes = System.getProperty( AUTOUPDATE_POLL_MINUTES_KEY, null);

      if ( minutes != null )
      {
         try
         {
            // The parsed value is returned unchecked. For example "15" gives 15, and "0" or "-5"
            // are returned as they are.
            autoupdatePollMinutes = Long.parseLong( minutes );
            // Doubled single quotes print as literal quotes in MessageFormat. The number is passed
            // as a string so that MessageFormat does not apply locale grouping, which would print
            // 1500 as "1,500".
            log.info( MessageFormat.format( "Using system property ''{0}'' = {1}", 
                                            AUTOUPDATE_POLL_MINUTES_KEY, Long.toString(autoupdatePollMinutes) ) );
         }
         catch ( NumberFormatException ex )
         {
            // take default
         }
      }
      return autoupdatePollMinutes;
   }
   
   private static File getDirFromSystemProperty( String[] systemPropertyKeys, String dirDesc ) throws FileNotFoundException
   {
      // Keys are tried in array order. The loop either returns or throws at the first key that has
      // a non-empty value.
      for ( String systemProperty : systemPropertyKeys )
      {
         log.trace( MessageFormat.format( "Trying system property ''{0}'' to determine {1}.", systemProperty, dirDesc ) );
         
         String spValue = System.getProperty( systemProperty );
         
         // An empty value is treated like a missing one, so the loop moves on to the next key.
         if ( ( spValue != null ) && ( spValue.length() > 0 ) )
         {
            log.info( MessageFormat.format( "Using system property ''{0}'' as {1}: ''{2}''", 
                                            systemProperty, dirDesc, spValue ) );
            
            File result = new File(spValue);
            // A value that is set but not a directory, or not writable, throws here instead of
            // falling back to the next key.
            if ( !result.isDirectory() )
            {
               throw new FileNotFoundException(MessageFormat.format( "System property for {0} is not a directory: ''{1}''", 
                                                                     dirDesc, result.getAbsolutePath() ) );
            }
            else if ( !result.canWrite() )
            {
               throw new FileNotFoundException( MessageFormat.format( "System property for {0} is not writable: ''{1}''", 
                                                                      dirDesc, result.getAbsolutePath() ) );
            }
            
            return result;
         }
         else
         {
            log.debug( MessageFormat.format( "System property ''{0}'' not found.", systemProperty ) );
         }
      }
      
      // This is reached only when every key is unset or empty.
      throw new FileNotFoundException( "A system property for " + dirDesc + " was not found." );
   }
   
   public static boolean isAutoUpdateProductKey(String key)
   {
      // This is a case-sensitive prefix test, so "PRODUCT" and "PRODUCT2" both match. A null key
      // throws a NullPointerException.
      return key.startsWith( PRODUCT );
   }
}
