/*
 * Stand-in for the capture thread priority control of the host's media library, absent from
 * jmf-2.1.1e: plain working replacement, not the real implementation.
 */
package javax.media.control;

/**
 * Sets the priority of a media thread.
 */
public interface IThreadPriorityControl extends javax.media.Control
{
    void setThreadPriority(int priority);
}
