/*
 * Represents one installed product whose settings live in a properties file, and keeps that file
 * in step with auto-update runs. The constructor validates the file and the install directory,
 * loads the properties and attaches an AgentChannel found beside the file. reloadProperties and
 * updateProperties both clear the shared Properties object and reread the file, so edits made
 * elsewhere are picked up. updateProperties then writes the file back with the new version and
 * without the update source. requestAgentPauseBeforeRestart uses the channel to ask a running
 * agent to suspend and waits for it before a restart.
 */
package com.talrolia.agents.autoupdate;

import com.talrolia.agents.io.AgentChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An installed product described by a target properties file.
 * 
 * PRODUCT and VERSION are required.
 * SERVICE_NAME and UPDATE_RESOURCE_URI are optional.
 */
public class Target {
	private final static Log log = LogFactory.getLog(Target.class);
	
	/**
	 * Checked at construction to be an existing writable directory; it is never created here.
	 */
	private final File installLocation;
	private final String productName;
	private final String serviceName;
	private final Properties properties;
	private final File propertyFile;
	private final AgentChannel agentChannel;
	
	/**
	 * Not final: updateProperties replaces it when given a non-null version, and productName,
	 * serviceName and this value are otherwise not refreshed by reloadProperties.
	 */
	private String version;
	private String updateSourceUrlString = null;

	/**
	 * Steps run in order: reject a directory or an unreadable file, load the properties, require
	 * the install location to exist, read the values, then attach the channel. A missing or empty
	 * PRODUCT or VERSION ends construction with the NullPointerException thrown by check.
	 */
	public Target(File propertyFile, File installLocation) throws IOException {

		if ( propertyFile.isDirectory() ) {
			throw new IOException(propertyFile.toString()+" is not a property file.");
		}
		if ( ! propertyFile.canRead() ) {
			throw new IOException(propertyFile.toString()+" is not readable.");
		}
		
		// Assign the property file
		this.propertyFile = propertyFile;
		
		// Read properties
		properties = new Properties();
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(propertyFile);
			properties.load(ins);
		} catch(IOException x) {
			// Rethrown with the file path added, so the log shows which target file failed.
			throw new IOException(propertyFile.toString()+": "+x.getMessage());
		} finally {
			if ( ins != null ) { ins.close(); }
		}
		
		// The install location
		Util.checkWritableDirectory(installLocation, false); // Throws IOException if not writable
		this.installLocation = installLocation;
		
		// Get required values
		productName = check(Configuration.PRODUCT);
		serviceName = properties.getProperty(Configuration.SERVICE_NAME); // SERVICE_NAME is optional
		version = check(Configuration.VERSION);
		updateSourceUrlString = properties.getProperty(Configuration.UPDATE_RESOURCE_URI);
		
		// getAbsoluteFile is needed because a bare relative name such as "target.properties" has a
		// null getParentFile; the channel is looked up in the folder that holds the property file.
		agentChannel = AgentChannel.getInstance(propertyFile.getAbsoluteFile().getParentFile());
	}
	
	/**
	 * Clears and rereads the file so that keys such as the update URI or RESTART reflect the
	 * current file contents. If loading fails after the clear, the properties may be left empty or
	 * partial.
	 */
	public void reloadProperties() throws IOException {
		properties.clear();
		
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(propertyFile);
			properties.load(ins);
		} catch(IOException x) {
			throw new IOException(propertyFile.toString()+": "+x.getMessage());
		} finally {
			if ( ins != null ) { ins.close(); }
		}

	}
	
	/**
	 * Returns the value, or throws for both an absent key and an empty one; a line "VERSION="
	 * gives a zero-length value and so throws.
	 */
	private String check(String name) {
		String value = properties.getProperty(name);
		
		if ( value == null || value.length() == 0 )
			throw new NullPointerException( String.format("No value for '%s' in %s", name, propertyFile.getAbsolutePath()) );
		else
			return value;
	}
	
	/**
	 * Rereads the file first so that entries changed since the last load are kept, then applies
	 * the version and removes the update URI before writing. A null version keeps the old one but
	 * still drops the source, so a later reload sees no pending update.
	 */
	public void updateProperties(String version) throws IOException {
		properties.clear();
		FileInputStream ins = null;
		try {
			ins = new FileInputStream(propertyFile);
			properties.load(ins);
		} catch(IOException x) {
			throw new IOException(propertyFile.toString()+": "+x.getMessage());
		} finally {
			if ( ins != null ) { ins.close(); }
		}

		if ( version != null ) {
			properties.setProperty(Configuration.VERSION, version);
			this.version = version;
		}
		// Remove the source
		updateSourceUrlString = null;
		properties.remove(Configuration.UPDATE_RESOURCE_URI);
		
		// Properties.store rewrites every entry and does not keep the file's original order or
		// comments.
		OutputStream os = new FileOutputStream(propertyFile);
		try {
			properties.store(os, "Created by Auto Update");
		} finally {
			os.close();
		}
	}

	/**
	 * Returns true only when the agent ends in PAUSED or TERMINATED. UNKNOWN, SUSPEND, NEW and
	 * STARTING return false at once, and PAUSED or TERMINATED return true at once. RUNNING is
	 * asked to suspend, and any status not named in the switch falls through to the checks below.
	 */
	public boolean requestAgentPauseBeforeRestart() {
		boolean agentReady = false;
		AgentChannel.Status status = agentChannel.getStatus();
		switch(status) {
		case UNKNOWN:
		case SUSPEND:
		case NEW:
		case STARTING:
			log.warn(String.format("Service %s reporting invalid state '%s'", serviceName, status.name()));
			return false;
		case PAUSED:
		case TERMINATED:
			log.info(String.format("Service %s already reporting state '%s'", serviceName, status.name()));
			return true;
		case RUNNING:
			// Suspend RUNNING agents
			agentChannel.setStatus(AgentChannel.Status.SUSPEND);
			log.info(String.format("Requesting Service %s Suspend operations. Waiting up to 60 seconds for a response", serviceName));
			// Waits up to 60 seconds for the agent to move off SUSPEND; on timeout the method goes
			// on to read whatever status is current.
			agentChannel.awaitStatusChangeFrom(AgentChannel.Status.SUSPEND, 60L, TimeUnit.SECONDS);
			break;
		}
		
		// Graceful stop
		status = agentChannel.getStatus();
		// STOPPING means the agent accepted the request and is winding down. For example, RUNNING,
		// then SUSPEND, then STOPPING, then PAUSED returns true, while an agent still STOPPING
		// after three hours returns false.
		if ( AgentChannel.Status.STOPPING.equals(status) ) {
			log.info(String.format("Service %s is attempting to gracefully suspend operations. Waiting up to 3 hours before termination", serviceName));
			agentChannel.awaitStatusChangeFrom(AgentChannel.Status.STOPPING, 3L, TimeUnit.HOURS);
		}

		// Done
		status = agentChannel.getStatus();
		if ( AgentChannel.Status.TERMINATED.equals(status) ||
			 AgentChannel.Status.PAUSED.equals(status)
				 ) {
				agentReady = true; 
		}
		return agentReady;
	}
	
	public File getPropertyFile() {
		return propertyFile;
	}
	
	public File getInstallLocation() {
		return installLocation;
	}
	
	/**
	 * For PRODUCT=agent and VERSION=1.2 this gives "agent 1.2".
	 */
	public String getProductInfo() {
		return productName+" "+version;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Reads the live properties rather than the field, so reloadProperties and updateProperties
	 * change what this returns.
	 */
	public String getUpdateSourceUrlString() {
		return properties.getProperty(Configuration.UPDATE_RESOURCE_URI);
	}
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any letter case. An absent RESTART gives false,
	 * and so does a value like "yes".
	 */
	public boolean isRestart() {
		boolean result = false;
		String restart = properties.getProperty(Configuration.RESTART);
		if ( restart != null ) {
			result = Boolean.valueOf(restart);
		}
		return result;
	}
	
	@Override
	public String toString() {
		return String.format("Target(installLocation='%s', version='%s', productName='%s', 'serviceName='%s', propertyFile='%s', updateSource='%s', agentChannel=%s, properties=%s)", 
				installLocation, version, productName, serviceName, propertyFile.toString(), updateSourceUrlString, agentChannel, properties);
	}

}
