package com.talrolia.agents.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File-backed channel holding an agent's Status. The Status is persisted to AgentChannel.dat and the file
 * is polled periodically so that changes written by another party are picked up.
 */
public class AgentChannel {
    private static final Log log = LogFactory.getLog(AgentChannel.class);

    private static final String ChannelName = "AgentChannel.dat";
    /**
     * Daemon thread, so the monitor never keeps the JVM alive.
     */
    private static final Timer monitor = new Timer("ChannelMonitor", true);

    private static AgentChannel instance;

    private final File agentFile;

    private AtomicReference<Status> status = new AtomicReference<AgentChannel.Status>(Status.UNKNOWN);
    private volatile boolean awaitingChange = false;
    private volatile String expectedState;
    private SynchronousQueue<String> blockingChangeQueue = new SynchronousQueue<String>();


    public enum Status {
        NEW,
        STARTING,
        RUNNING,
        SUSPEND,
        STOPPING,
        PAUSED,
        TERMINATED,
        UNKNOWN;
    }

    /* ========== SINGLETON IMPLEMENTATION ========== */
    /**
     * Retrieves the current instance of AgentChannel
     * @param path Directory of the Agent File
     */
    public static AgentChannel getInstance(File path) throws IOException {
        // Only the first call's path is used; later paths are ignored.
        if( instance == null ) {
            instance = new AgentChannel( path );
        }
        return instance;
    }

    /**
     * Retrieves the current instance of AgentChannel
     * @param path Directory of the Agent File (String)
     */
    public static AgentChannel getInstance(String path) throws IOException {
        if( instance == null ) {
            instance = new AgentChannel( new File(path) );
        }
        return instance;
    }

    /**
     * Private constructor, initializes the AgentChannel file management functions.
     * @param path Directory of the Agent File
     */
    private AgentChannel(File path) throws IOException {
        agentFile = new File( path, ChannelName );
        monitorAgentChannelFile();
    }

    /**
     * Immediately attempts to read the current AgentChannel.dat and maintain the Status of it. Additionally, the File
     * is placed on watch in the event a change occurs, or actually does not occur.
     */
    private void monitorAgentChannelFile() throws IOException {
        log.debug(String.format("Setting up AgentChannel: %s", agentFile.getAbsolutePath()));
        if( !agentFile.exists() ) {
            agentFile.createNewFile();
        }

        // schedule a check of the agent file every 10 seconds for changes.
        monitor.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                onFileChange();
            }
        }, TimeUnit.SECONDS.toMillis(10), TimeUnit.SECONDS.toMillis(10));

        // read the file
        setMyStatus( getPersistedStatus(false) );
    }

    /* ========== GETTERS AND SETTERS ========== */
    /**
     * Returns the most recently recorded Status and does not attempt to read it
     * @return AgentChannel.Status ENUM value (default: Status.UNKNOWN)
     */
    public Status getStatus() {
        return status.get();
    }

    /**
     * Reads the Status currently stored in the agent file
     * @param logFaults whether read failures are logged
     * @return AgentChannel.Status ENUM value (Status.UNKNOWN if it cannot be read or parsed)
     */
    private Status getPersistedStatus(boolean logFaults) {
        String data;
        synchronized (agentFile) {
            try (DataInputStream file = new DataInputStream(new FileInputStream(agentFile))) {
                // readUTF expects the 2-byte length prefix written by writeUTF. A freshly created
                // empty file raises EOFException and yields UNKNOWN.
                data = file.readUTF();
            } catch (Exception e) {
                if( logFaults )
                    log.warn(String.format("getPersistedStatus() encountered an Exception: %s(%s)", e.getClass().getSimpleName(), e.getMessage()));
                return Status.UNKNOWN;
            }
        }

        Status status;
        try {
            // valueOf is case-sensitive and throws on any unknown name, which maps to UNKNOWN.
            status = Status.valueOf(data);
        } catch (Exception e) {
            log.warn(String.format("getPersistedStatus() encountered an Exception while parsing '%s': %s(%s)", data, e.getClass().getSimpleName(), e.getMessage()));
            status = Status.UNKNOWN;
        }

        return status;
    }

    /**
     * Sets the Status value in the AgentChannel.dat
     * @param state Agent Status Value needs to be set
     */
    public void setStatus(Status state) {
        synchronized (agentFile) {
            try {
                log.debug( String.format("Setting Status to %s", state.name()));
                // FileOutputStream truncates the file first. The lock on agentFile keeps threads
                // of this process from reading a half-written file or caching a status read before it.
                try (DataOutputStream file = new DataOutputStream(new FileOutputStream(agentFile))) {
                    file.writeUTF(state.name());
                    // The cached Status changes only after writeUTF returns, so a failed write
                    // leaves it as it was.
                    setMyStatus( state );
                }
            } catch (Exception e) {
                log.warn(String.format("setStatus(%s) encountered an Exception: %s(%s)", state.name(), e.getClass().getSimpleName(), e.getMessage()));
            }
        }
    }

    private void setMyStatus(Status newState) {
        log.debug( String.format("Changing status from (%s) to (%s)", getStatus().name(), newState.name()));
        this.status.set(newState);
    }

    /* ========== CHANGE NOTIFICATION ========== */
    /**
     * Essentially, if the expected Status is different than the current, bail out.
     * If there are no changes, await change using the SynchronousQueue (blockingChangeQueue) and BLOCK
     * until the status is recognized as different or the timeout elapses.
     * @param status Status expected NOT to equal.
     */
    public void awaitStatusChangeFrom(Status status, long timeout, TimeUnit unit) {
        try {
            // Reading the file again here means a change made since the last 10-second tick
            // returns at once instead of blocking.
            setMyStatus( getPersistedStatus(true) ); // ensure fresh values

            // if the status does not equal the identified status, go with it (it's already changed)
            if(!status.equals( getStatus() )) {
                log.debug( String.format("Expected Status(%s) is already different than recorded Status(%s)", status.name(), getStatus().name()));
                return;
            }

            expectedState = status.name();
            awaitingChange = true;

            // The poll result is ignored: it is null on timeout. Callers must read getStatus()
            // afterwards to tell a change from a timeout.
            blockingChangeQueue.poll(timeout, unit); // block until change occurs
        } catch ( Exception ex ) {
            log.warn( String.format("Exception encountered while attempting awaitStatusChangeFrom(%s, %d, %s): %s: %s", status.name(), timeout, unit.name(), ex.getClass().getSimpleName(), ex.getMessage()));
        } finally {
            // Clearing these flags stops later timer ticks from offering to a queue nobody is
            // waiting on.
            awaitingChange = false;
            expectedState = null;
        }
        // falling out by either timeout, or... hopeful change
    }

    /**
     * Called periodically to check the file for modifications. Notifies a thread blocked in
     * awaitStatusChangeFrom if applicable.
     */
    public void onFileChange() {
        synchronized (agentFile) {
            Status newStatus = getPersistedStatus(false);
            if( !newStatus.equals(getStatus()) ) {
                setMyStatus( newStatus );

                // A waiter is notified only when the new Status name differs from the one it is
                // waiting to leave.
                if(awaitingChange && expectedState != null && !expectedState.equals(getStatus().name()) ) {
                    try {
                        // offer() without a timeout hands the name over only if a thread is already
                        // blocked in poll(). Otherwise it returns false and the notice is dropped, so
                        // a change seen between checks is not replayed to a later waiter.
                        blockingChangeQueue.offer( getStatus().name() ); // notify the other thread.
                    } catch( Exception e ) {
                        log.warn( String.format("Attempted to notify awaiting Thread of Status change to %s. %s: %s", getStatus().name(), e.getClass().getSimpleName(), e.getMessage()));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("AgentChannel[file='%s', status=%s]", agentFile.getPath(), getStatus().name());
    }

}
