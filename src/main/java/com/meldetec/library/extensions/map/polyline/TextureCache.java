/*
 * LRU cache of StripGroups by id that also hands out group ids and queues the GL texture handles
 * of removed groups. When an entry leaves, entryRemoved queues the group's texture id (its state)
 * and resets that state to 0, which marks its strips dirty. deletePendingTextures then frees the
 * queued handles in one GL call.
 */
package com.meldetec.library.extensions.map.polyline;

import android.opengl.GLES20;

import com.meldetec.library.extensions.cache.LruCache;

import java.util.ArrayList;

public class TextureCache extends LruCache<Integer,StripGroup> {
    
    protected int maxSize2;
    private int idCounter;
    private ArrayList<Integer> pendingTextures;
    
    public TextureCache() {
        this(15,512);
    }
    
    public TextureCache(int maxEntries, int maxSize) {
        super(maxEntries);
        this.maxSize2 = maxSize;
        idCounter = 0;
        pendingTextures = new ArrayList<Integer>();
    }
    
    public void evictAll(boolean deleteTextures) {
        trimToSize(-1, true);
        if (deleteTextures) {
            deletePendingTextures();
        } else {
            // We keep the textures, but remove from pending list
            pendingTextures.clear();
        }
    }
    
    @Override
    protected void entryRemoved(boolean evicted, Integer key, 
            StripGroup oldValue, StripGroup newValue) {
        // A state of 0 is skipped, as it holds no handle.
        if ((oldValue != null) && oldValue.getState() != 0) {
            pendingTextures.add(oldValue.getState());
            oldValue.setState(0);
        }
    }
    
    public int getMaxSize2() {
        return this.maxSize2;
    }
    
    public int nextId() {
        // Ids cycle through 1 to Integer.MAX_VALUE: after MAX_VALUE the remainder is 0, so the
        // next id is 1, and 0 is never returned.
        idCounter = (idCounter%Integer.MAX_VALUE)+1;
        return idCounter;
    }
    
    /**
     * Delete textures pending to delete. The thread which invokes this method must
     * have a valid OpenGL context
     */
    public void deletePendingTextures() {
        if (pendingTextures.size() > 0) {
            int[] handlers = new int[pendingTextures.size()];
            for (int i=0; i<pendingTextures.size(); i++) {
                handlers[i] = pendingTextures.get(i);
            }
            pendingTextures.clear();
            // Must run on a thread with a current GL context.
            GLES20.glDeleteTextures(handlers.length, handlers, 0);
        }
    }
}
