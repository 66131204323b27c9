/*
 * Checks that a target's update source names a readable local file and prepares a temporary
 * working directory for installing it. It also carries the version of the update, which stays null
 * until setVersion is called.
 */
package com.talrolia.agents.autoupdate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

public class Update {

	private final File tempDir;
	private final Target target;
	/**
	 * Null until setVersion; UpdateProcess writes it to the target file only when installation
	 * succeeds.
	 */
	private String version;
	private final File source;

	/**
	 * Throws IllegalArgumentException when the target has no source. The URI must be an absolute
	 * file URI such as "file:/opt/updates/agent.zip", because new File(URI) rejects other schemes
	 * with IllegalArgumentException. A syntax error becomes FileNotFoundException, and the temp
	 * directory is created only after the source passes its checks.
	 */
	public Update(File tempDir, Target target) throws IOException {
		this.tempDir = tempDir;
		this.target = target;
		
		String updateSourceUrlString = target.getUpdateSourceUrlString();
		if ( updateSourceUrlString == null ) {
			throw new IllegalArgumentException("Target has no update source: "+target.toString());
		}
		
		try {
			source = new File( new URI( updateSourceUrlString ) );
			// A directory is refused here; only a single readable file is accepted as the source.
			if ( source.isDirectory() ) {
				throw new FileNotFoundException(MessageFormat.format("{0}=''{1}'' is not a directory - target: {2}",
						Configuration.UPDATE_RESOURCE_URI, updateSourceUrlString, target.toString() ) );
			}
			if ( ! source.canRead() ) {
				throw new FileNotFoundException(MessageFormat.format("{0}=''{1}'' is not a readable - target: {2}",
						Configuration.UPDATE_RESOURCE_URI, updateSourceUrlString, target.toString() ) );
			}
		} catch (URISyntaxException e) {
			throw new FileNotFoundException(MessageFormat.format("{0}=''{1}'' is not a valid URI - target: {2}",
					Configuration.UPDATE_RESOURCE_URI, updateSourceUrlString, target.toString() ) );
		}

		// Create if necessary the temp dir. Throws IOException if exists but is a file.
		Util.checkWritableDirectory(tempDir, true); 
	}

	public File getSource() {
		return source;
	}

	public File getTempDir() {
		return tempDir;
	}
	
	public Target getTarget() {
		return target;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
