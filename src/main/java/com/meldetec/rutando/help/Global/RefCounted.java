/*
 * Holds a value with an owner count that starts at 1 for the creator; retain() adds an owner and
 * release() removes one.
 */
package com.meldetec.rutando.help.Global;

public class RefCounted<T> {
    private T value;
    private int refCount;

    public RefCounted(T value) {
        this.refCount = 1;
        this.value = value;
    }

    public void retain() {
        this.refCount++;
    }

    /**
     * Returns whether owners remain; releasing at zero throws instead of going negative.
     */
    public boolean release() {
        if (this.refCount < 1) {
            throw new IllegalStateException("not retains available to subtract");
        }
        this.refCount--;
        return this.refCount > 0;
    }

    public T get() {
        return this.value;
    }
}
