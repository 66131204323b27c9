/*
 * Static file helpers for the auto-update package: closing quietly, wrapping exceptions, checking
 * or creating a directory, recursive deletion and zip extraction kept inside a target directory. A
 * nested thread class drains an InputStream line by line into a StringBuilder or a PrintWriter.
 */
package com.talrolia.agents.autoupdate;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Utility */
final class Util {
	private final static Log log = LogFactory.getLog(Util.class);

	private Util() {}

	/**
	 * Null-safe, and any IOException from close is swallowed.
	 */
	static void quietClose(Closeable closeable) {
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch (IOException ignore) {}
		}		
	}

	/**
	 * initCause returns Throwable, hence the cast; the original exception is kept as the cause.
	 */
	static IOException createIOException(String message, Exception exception) {
		return (IOException)new IOException(message).initCause(exception);
	}

	/**
	 * A null directory returns without error. An existing path must be a writable directory. A
	 * missing one is an error unless create is true, and mkdir makes only the last path component,
	 * so for autoupdateDir/tmp the autoupdateDir must already exist.
	 */
	static void checkWritableDirectory(File dir, boolean create) throws IOException {
		if ( dir == null ) return;

		if ( dir.exists() ) {
			if ( ! dir.isDirectory() ) {
				String errorMsg = String.format(
						"Unable to create directory '%s' because a file of the same name already exists.", dir.toString());
				throw new IOException( errorMsg );
			}
			if ( ! dir.canWrite() ) {
				String errorMsg = String.format( 
						"Directory '%s' is not writable.", dir.toString() );
				throw new IOException( errorMsg);
			}
			
		} else {
			if ( ! create ) {
				String errorMsg = String.format( 
						"Directory '%s' does not exist.", dir.toString() );
				throw new IOException( errorMsg);				
			}

			boolean result = dir.mkdir();  
			if (!result) {    
				String errorMsg = String.format( 
						"Cannot create directory '%s'", dir.toString() );
				throw new IOException( errorMsg);
			} 
		}
	}

	/**
	 * Deletes depth-first and returns false if anything is left behind.
	 */
	static boolean deleteDir(File dir) {
		boolean status = true;
	    if (dir.isDirectory()){
	    	if ( dir.listFiles() != null ) {
		    	File[] list = dir.listFiles();
			    for ( File f : list) {   	
		    		// The recursive call comes before && so every child is still attempted after
		    		// an earlier one fails.
		    		status = deleteDir(f) && status;
			    }
	    	}
	    }

	    // Delete the entry itself only if all of its children were removed.
	    return  status && dir.delete();
	}

	/**
	 * Each entry is resolved against targetDirectory and checked before anything is written. An
	 * entry that escapes aborts the whole extraction with IOException, leaving earlier entries in
	 * place. File entries get their parent directories created, are copied in 16 KB chunks, and
	 * ".sh" files are marked executable.
	 */
	static void unzip(File zipFile, File targetDirectory) throws IOException {
		log.info(String.format("Expanding '%s' to '%s'", zipFile.toString(), targetDirectory.toString())); 
		ZipFile zip = null;
		ZipEntry entry = null;
		InputStream ins = null;
		BufferedOutputStream outs = null;
		try {
			zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
			for ( Enumeration<?> zippedFiles = zip.entries() ; zippedFiles.hasMoreElements() ; ) {
				entry = (ZipEntry) zippedFiles.nextElement();
				File outputFile = new File( targetDirectory, entry.getName());
				// With target /opt/app, the entry "../etc/p" resolves to /opt/etc/p, which is
				// outside the target, so it throws.
				if ( ! isWithinDirectory(outputFile, targetDirectory) ) {
					throw new IOException(String.format("Zip entry '%s' resolves outside of '%s'",
							entry.getName(), targetDirectory.toString()));
				}
				if ( entry.isDirectory() ) {
					if ( ! outputFile.exists() && ! outputFile.mkdirs()) {
						log.warn(String.format("Failed to create full directory path: '%s'",
								outputFile.getCanonicalPath()));
					}
				} else {
					if ( ! outputFile.getParentFile().exists()
							&& ! outputFile.getParentFile().mkdirs()) {
						log.warn(String.format("Failed to create parent directory path: '%s' for '%s'",
								outputFile.getParent(), outputFile.getName()));
					}
					ins = zip.getInputStream(entry);
					byte[] buffer = new byte[16384];
					outs = new BufferedOutputStream( new FileOutputStream( outputFile ), buffer.length);
					int amount;
					while ((amount = ins.read(buffer, 0, buffer.length)) != -1) {
						outs.write(buffer, 0, amount);
					}
					// The suffix test ignores case, so "RUN.SH" also qualifies; the boolean from
					// setExecutable is not checked.
					if ( entry.getName().toLowerCase().endsWith(".sh") ) {
						log.debug( String.format("Making shell script '%s' executable", entry.getName()) );
						outputFile.setExecutable(true); // Set executable
					}
					
					outs.flush();
					outs.close();
					ins.close();
				}
			}
		} finally {
			// Clean up
			quietClose(ins);
			quietClose(outs);
			if ( zip != null ) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so that /opt/app2/x is not taken as lying inside /opt/app.
	 */
	private static boolean isWithinDirectory(File file, File directory) throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		if ( path.equals(base) ) return true;
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Asynchronous reader from {@link InputStream} <--> {@link StringBuilder} or {@link PrintWriter}.
	 *
	 */
	static class AsyncStreamReader extends Thread {
	
		/**
		 * Exactly one of buffer and writer is set, by whichever constructor was used.
		 */
		private StringBuilder buffer = null;
		private InputStream inputStream = null;
		private PrintWriter writer = null;
		/**
		 * Atomic so that a flag set by stopReading on another thread is seen by this thread's read
		 * loop.
		 */
		private AtomicBoolean stop = new AtomicBoolean(false);
		
		/** Write to Buffer */
		AsyncStreamReader(InputStream inputStream, StringBuilder buffer, String name) {
			this.inputStream = inputStream;
			this.buffer = buffer;
			setName(name);
		}

		/** Write to Writer */
		AsyncStreamReader(InputStream inputStream, PrintWriter writer, String name) {
			this.inputStream = inputStream;
			this.writer = writer;
			setName(name);
		}
		
		@Override
		public void run() {
			String line=null;
			BufferedReader reader = null;
			
			try {
				log.trace(String.format("stream='%s'; start length=%d", inputStream.toString(),
						buffer != null ? buffer.length() : 0));
				reader = new BufferedReader(new InputStreamReader(inputStream));
				while( !stop.get() && (line = reader.readLine()) != null ) {
					if ( buffer != null ) buffer.append(line).append("\n");
					if ( writer != null ) writer.append(line).append("\n");
				}
				log.trace(String.format("stream='%s'; new length=%d", inputStream.toString(),
						buffer != null ? buffer.length() : 0));
			} catch(Exception x) {
				log.debug(String.format("Reader failed: stream='%s'",inputStream.toString()), x);
			} finally {
				log.trace(String.format("closing stream='%s'",inputStream.toString()));
				Util.quietClose(reader);
			}
		}
		
		/** Mark thread for cessation. THREAD will stop on next readLine(). */
		public void stopReading() {
			stop.set(true);
		}
	}

}
