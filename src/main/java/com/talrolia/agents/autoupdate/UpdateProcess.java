/*
 * Runs one update pass for one target. It rereads the target's properties, and only when an update
 * URI is present does it build an Update and an Installer. It then marks the pass active with a
 * semaphore file, pauses and stops the target's service, runs the installer and rewrites the
 * target file. A finally block clears the semaphore and starts the service again.
 */
package com.talrolia.agents.autoupdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrap an {@link Update} with the install scripts and safety release mechanism.
 *
 */
public class UpdateProcess implements Runnable {
	/**
	 * A file of this name in the auto-update directory exists while an update pass is in progress.
	 */
	public static final String SEMAPHORE = ".active";
	private static final Log log = LogFactory.getLog(UpdateProcess.class);

	private final PlatformAdaptor adaptor = PlatformAdaptor.instance();
	private final File rootInstallDir;
	private final File autoupdateDir;
	private final File targetPropertyFile;
	private final File semaphore;
	private final Target target;

	/**
	 * Constructing the Target already validates the property file and the root install directory,
	 * so a bad path fails here rather than in run.
	 */
	public UpdateProcess(String targetPropertyPath) throws FileNotFoundException, IOException {
		autoupdateDir = Configuration.getAutoUpdateDir();
		rootInstallDir = Configuration.getRootInstallDir();
		// Active semaphore
		semaphore = new File(autoupdateDir, SEMAPHORE);
		// Get the target
		targetPropertyFile = new File(targetPropertyPath);
		target = new Target(targetPropertyFile, rootInstallDir);
	}
	
	public Target getTarget() {
		return target;
	}
	
	@Override
	public void run() {
		// A failed reload is only logged. The properties may then be empty, in which case no
		// update source is found below.
		try {
			target.reloadProperties();
		} catch (IOException e) {
			log.error("Failed to reload properties "+e.getMessage());
		}
		if( target.getUpdateSourceUrlString() != null ) {
			log.info("Found update available for "+target.getProductInfo());
			try {
				if ( update(target) ) {
					log.info("Update completed for "+target.getProductInfo());
				} else {
					log.warn("Update incomplete for "+target.getProductInfo());
				}
			} catch(Exception x) {
				log.error("Update failed for: "+target.toString(), x);
			}
		} else {
			log.info("No update found for "+target.getProductInfo());			
		}
	}
	
	/**
	 * Returns true only if the installer both initialises and executes successfully. Update and
	 * Installer are built before the semaphore is set and the service is stopped, so an invalid
	 * source fails before the service is touched.
	 */
	private boolean update(Target target) {
		boolean status = false;

		String serviceName = target.getServiceName();

		try {
			Update update = new Update(new File(autoupdateDir, "tmp"), target);
			Installer installer = new Installer(update);
			// Set semaphore
			setSemaphore(true);
			if ( serviceName != null ) {
				// Request that the service pause its operations before shutting down.
				boolean paused = target.requestAgentPauseBeforeRestart();				
				if ( paused ) {
					log.info( String.format("Service %s was gracefully shut down", serviceName) );  
				} else {
					log.warn( String.format("Service %s was not gracefully shut down", serviceName) );  
				}
				// The stop is sent whether or not the agent paused gracefully.
				adaptor.controlService(serviceName, PlatformAdaptor.ServiceAction.STOP);
				try {
					// A fixed 10-second wait after the stop; if interrupted, it logs and goes on
					// with the install.
					TimeUnit.SECONDS.sleep(10);
				} catch (InterruptedException xx) {
					log.warn("Sleep interrupted");
				}
			}
			if ( installer.initialize() ) {
				status = installer.execute();
			}
			 // Set the target properties to the corrected file
			target.updateProperties( status ? update.getVersion() : null );

		} catch(IOException x) {
			log.error("Update failed: ", x);
			try {
				// Clearing the source after an IOException means a later pass reports no update
				// instead of retrying.
				target.updateProperties( null );
			} catch (IOException x2) {
				log.error("Property reset failed on failed update: ", x2);
			}
		} finally {
			// Runs after success, IOException and runtime exceptions alike; a failure to delete
			// the semaphore is ignored. START is sent whenever a service name is set, even if the
			// failure happened before the stop.
			try { setSemaphore(false); } // Turn off the Semaphore
			catch(IOException x) {
			}
			// Bring service back
			if ( serviceName != null ) {
				adaptor.controlService(serviceName, PlatformAdaptor.ServiceAction.START);
			}
		}
		
		return status;
	}
	
	/**
	 * Enabling touches an existing file, or creates it and throws if creation fails. Disabling
	 * deletes the file and throws if it cannot, and only warns when the file is missing.
	 */
	private void setSemaphore(boolean enable) throws IOException {
		if ( enable ) {
			if ( semaphore.exists() ) {
				log.warn("Semaphore already exists");
				// Reset the timestamp
				semaphore.setLastModified(System.currentTimeMillis());
			} else {
				if ( semaphore.createNewFile() ) {
					log.debug("Semaphore set");
				} else {
					throw new IOException("Could not create semaphore: "+semaphore.toString());
				}
			}
		} else {
			if ( semaphore.exists() ) {
				if ( semaphore.delete() ) {
					log.debug("Semaphore cleared");
				} else {
					throw new IOException("Could not delete semaphore: "+semaphore.toString());					
				}
			} else {
				log.warn("Semaphore missing");
			}
		}
	}
}
