/*
 * Callbacks through which DownloadRequest reports a cancellation, a successful response, progress
 * values or a final failure with its code, detail and parameters, and asks whether progress should
 * be reported at all.
 */
package com.meldetec.rutando.jg.download;

import com.meldetec.library.extensions.ParamMap;

/**
 * A listener for Download Operations
 */
public interface DownloadListener {
    void onCancelled(DownloadRequest sender);

    void onResponse(DownloadRequest sender, HttpResponse response);

    void onProgress(DownloadRequest sender, float progress);

    void onFinished(DownloadRequest sender, int field, int errorCode, ParamMap params);

    boolean canProceed(DownloadRequest sender);
}
