/*
 * Stand-in for the host client's lock utility: plain working replacement, not the real
 * implementation.
 */
package com.qnext.utility;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock a thread may take again while it holds it; a release by a thread that does not hold it
 * is ignored.
 */
public class LockObject
{
    private final ReentrantLock lock = new ReentrantLock();

    public void waitForLock()
    {
        lock.lock();
    }

    public void releaseLock()
    {
        if (lock.isHeldByCurrentThread())
        {
            lock.unlock();
        }
    }
}
