/*
 * Stand-in for the host client's background task utility: plain working replacement, not the real
 * implementation.
 */
package com.qnext.utility;

/**
 * Runs performTask once on a thread of its own; an unchecked exception it throws is logged.
 */
public abstract class BackgroundTask
{
    private final Thread thread;

    public BackgroundTask(ThreadGroup group, String name, boolean daemon)
    {
        thread = new Thread(group, () -> {
            try
            {
                performTask();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }, name);
        thread.setDaemon(daemon);
    }

    public abstract void performTask();

    public void start()
    {
        thread.start();
    }
}
