/*
 * Synchronized signalled flag: update() clears it unless retained, then optionally notifies one
 * monitor waiter.
 */
package com.zallevia.jsql;

public final class WaitSignal
{
    private int notifyCount;
    private int counter;
    private boolean signalled;
    public synchronized void signal()
    {
        signalled = true;
    }
    private synchronized void clearSignal()
    {
        signalled = false;
    }
    public synchronized void update(boolean notify, boolean retainSignal)
    {
        if (!retainSignal)
            clearSignal();
        if (notify)
            notifyWaiters();
    }   
    private synchronized void notifyWaiters()
    {
        notifyCount++;
        // Wakes at most one thread waiting on this object's monitor, which this synchronized
        // method holds.
        notify();
    }
}
