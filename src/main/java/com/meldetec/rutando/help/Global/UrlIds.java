/*
 * Ids JGUrl falls back to when a link leaves program, package or guide unspecified.
 */
package com.meldetec.rutando.help.Global;

public interface UrlIds {
    int getProgramId();

    int getPackageId();

    int getGuideId();
}
