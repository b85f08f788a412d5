/*
 * Declares no methods; User only stores and returns a reference to one.
 */
package com.meldetec.rutando.jg.user;

public interface UserListener {
}
