/*
 * Process-wide registry of ids for objects still being saved. genId hands out increasing ids
 * starting at 1, add marks an id pending, remove clears it, and waitingForSaving polls until it is
 * cleared. Access to the list is guarded by its own lock.
 */
package com.zalrorio.documentscanner.model.core;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PendingObjectManager {
    private static final PendingObjectManager INSTANCE = new PendingObjectManager();
    private final AtomicLong CURRENT_ID = new AtomicLong(0);
    private ArrayList<Long> mPendingObjectList = new ArrayList<>();

    private PendingObjectManager() {

    }

    public static PendingObjectManager get() {
        return INSTANCE;
    }

    public long genId() {
        return CURRENT_ID.incrementAndGet();
    }

    public void add(long id) {
        synchronized (mPendingObjectList) {
            mPendingObjectList.add(id);
        }
    }

    public boolean has(long id) {
        boolean found = false;
        synchronized (mPendingObjectList) {
            found = mPendingObjectList.contains(id);
        }
        return found;
    }

    public void remove(long id) {
        synchronized (mPendingObjectList) {
            // long boxes to Long here, so this removes by value, not by index
            mPendingObjectList.remove(id);
        }
    }

    /**
     * Blocks the calling thread, checking every 500 ms. Returns once the id is no longer pending
     * or when the thread is interrupted.
     */
    public static void waitingForSaving(long id) {
        while (PendingObjectManager.get().has(id)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
