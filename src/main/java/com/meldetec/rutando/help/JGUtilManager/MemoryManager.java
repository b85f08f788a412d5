/*
 * Keeps a byte budget for the heap and frees memory on request: first it asks registered
 * MemoryReleasable listeners, in registration order, then ProjectManager for any remainder.
 * reclaim is called ahead of large allocations, and recycleObjects after an OutOfMemoryError. Each
 * init call replaces the instance.
 */
package com.meldetec.rutando.help.JGUtilManager;

import android.util.Log;

import com.meldetec.rutando.jg.project.ProjectManager;

import java.util.ArrayList;

/**
 * Gestiona el uso general de los recursos y los limita en caso de que haya un uso excesivo
 */

public class MemoryManager {

    private long maxBytes;
    private long usedBytes;
    private long freeBytes;

    private static MemoryManager instance;

    private ArrayList<MemoryReleasable> listeners;

    private byte[] reserve;

    public static void init() {
        instance = new MemoryManager();
    }

    public static MemoryManager getInstance() {
        return instance;
    }

    public MemoryManager() {
        this.listeners = new ArrayList<>();
        // Keeps 8 MiB below the heap ceiling as headroom.
        maxBytes = Runtime.getRuntime().maxMemory() - 8*1024*1024;
        usedBytes = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // A snapshot taken at construction; getBudget and allocatableBytes use it and never update
        // it.
        freeBytes = maxBytes-usedBytes;
        reserve = null;
    }

    public int allocatableBytes(float percent, int maxBytes) {
        // Example: 100 MB free, percent 0.25 and a cap of 16 MB give min(25 MB, 16 MB) = 16 MB.
        return Math.min((int)(freeBytes*percent), maxBytes);
    }

    public synchronized void reclaim(long bytes) {
        // Adds a 10% margin: a request for 1,000,000 bytes becomes 1,100,000.
        bytes = (100+10)*bytes/100;
        long available = getAvailableMemory();
        if (available < bytes) {
            for (MemoryReleasable r : listeners) {
                // Each listener is asked only for what is still missing; once enough is freed the
                // method returns before reaching the project.
                long freed = r.trimBytes(bytes);
                bytes -= freed;
                if (bytes <= 0)
                    return;
            }
            ProjectManager.getInstance().trimMemory(bytes);
        }
    }

    public void register(MemoryReleasable memoryReleasable) {
        listeners.add(memoryReleasable);
    }

    public void unregister(MemoryReleasable memoryReleasable) {
        listeners.remove(memoryReleasable);
    }

    public synchronized long getAvailableMemory() {
        // Measured live, unlike freeBytes.
        return maxBytes - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    public synchronized void recycleObjects() {
        Log.d("MemoryManager", "recycle Objects ");
        // Notificacion para que se liberen recursos
        for (MemoryReleasable r : listeners)
            r.recycle();

        // Chequear si se reclama memoria en el proyecto (nivel, etc)
        ProjectManager.getInstance().freeMemory();

        // Only requests a collection; the runtime decides when and whether it runs.
        System.gc();
    }

    public long getBudget() {
        return freeBytes;
    }

    public interface MemoryReleasable {
        long trimBytes(long bytes);
        void recycle();
    }
}
