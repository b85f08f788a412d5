/*
 * Runs one HTTP request on AsyncTask's thread pool and reports the result through a
 * DownloadListener. Parameters go out as a URL-encoded or multipart POST body, or a GET is sent
 * when there are none, and the reply is streamed into an HttpResponse. A ServerConnection must
 * claim the request with tryClaim before start runs the inner DownloadTask. The task's background
 * step sets either a final result code or a retryable failed flag, and finish turns that into
 * onResponse, onFinished or a delayed resubmission to the claimant. An optional zero-permit
 * semaphore lets another thread wait in awaitResult, and one session cookie is shared statically
 * by all requests.
 */
package com.meldetec.rutando.jg.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * The Download Request
 */
public class DownloadRequest {
    // ============================================================================================
    // ============   FIELDS
    // ============================================================================================

    private static String sessionCookie;
    /**
     * AsyncTask's thread pool, so several requests run in parallel rather than one after another.
     */
    private static Executor executor = defaultExecutor();

    /**
     * The parameters to send with this request
     */
    private HashMap<String, String> params;
    /**
     * The file to store the response
     */
    private File file;
    /**
     * type selects the claimant URL in start, the HttpResponse kind and the GET Content-Type (0
     * gives text/plain). attempt is only stored and returned here. requiredConnectivity is the
     * minimum level that canRetry accepts.
     */
    private int type, attempt, requiredConnectivity;
    /**
     * Milliseconds that scheduleRetry waits before resubmitting; 1000 by default.
     */
    private int retryDelay;
    /**
     * When null, start asks the claimant for the URL that matches this request's type.
     */
    private URL url;
    /**
     * The listener for receiving the results
     */
    private DownloadListener listener;
    /**
     * Set by tryClaim and cleared by releaseSemaphore. start does nothing while it is null, and
     * retries are handed back to it.
     */
    private ServerConnection claimant;
    /**
     * The flow indicators
     */
    private boolean multipart, ignoreCookies, resuming, succeeded, cancelled, retryable, aborted, cleanupPending;
    /**
     * Created with zero permits by prepareSemaphore, so awaitResult blocks until releaseSemaphore
     * adds a permit.
     */
    private Semaphore semaphore;

    /**
     * Length of the partial file when resuming. It is sent as the posicion parameter and sets the
     * offset of the first progress report.
     */
    private long bytesDone;

    /**
     * The running task, or null once it has finished. cancel uses it to choose between cancelling
     * the task and notifying the listener at once.
     */
    private DownloadTask task;
    /**
     * Created lazily on the thread that first schedules a retry, which is the main thread because
     * finish runs from onPostExecute.
     */
    private Handler handler;

    // ============================================================================================
    // ============   CLASS
    // ============================================================================================

    public static HashMap<String, String> createParams(String[] args) {
        // Takes alternating keys and values, e.g. {"a","1","b","2"} gives {a=1, b=2}. An odd count
        // returns null, and a repeated key keeps its last value.
        int length = args.length;
        if (length % 2 != 0) {
            Log.e("PNavarro", "Incorrect number of parameters for JGDMRequest.createParams");
            return null;
        }
        // Capacity of one slot per pair with load factor 1, so all pairs fit without the map
        // resizing.
        HashMap<String, String> params = new HashMap<>(length / 2, 1);
        for (int i = 0; i < length; i += 2)
            params.put(args[i], args[i + 1]);
        return params;
    }

    /**
     * Static and synchronized because every request shares one cookie across pool threads. Only
     * the part before the first semicolon is kept, e.g. "SID=abc; Path=/" becomes "SID=abc". A
     * reply without Set-Cookie leaves the stored value unchanged.
     */
    private static synchronized void storeCookie(HttpURLConnection connection) {
        String cookies = connection.getHeaderField("Set-Cookie");
        if (cookies != null) {
            // Keep only the name=value part of the cookie
            int end = cookies.indexOf(";");
            sessionCookie = end >= 0 ? cookies.substring(0, end) : cookies;
        }
    }

    private static synchronized void applyCookie(HttpURLConnection connection) {
        if (sessionCookie != null)
            connection.setRequestProperty("Cookie", sessionCookie);
    }

    private static Executor defaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    // ============================================================================================
    // ============   CONSTRUCTORS
    // ============================================================================================

    public DownloadRequest(int type, int requiredConnectivity, HashMap<String, String> params) {
        // The map is copied, so putParam and the posicion bookkeeping leave the caller's map
        // untouched. A null map stays null: putParam, removeParam and hasParam then throw
        // NullPointerException, and every attempt is sent as a GET.
        this.params = params == null ? null : new HashMap<String, String>(params);
        this.type = type;
        cancelled = false;
        this.file = null;
        this.requiredConnectivity = requiredConnectivity;
        this.resuming = false;
        this.aborted = false;
        retryable = true;
        this.url = null; // Default address from server
        succeeded = false;
        cleanupPending = false;
        this.multipart = false;
        retryDelay = 1000;
        attempt = 0;
        ignoreCookies = false;
        bytesDone = 0;
    }

    /**
     * Must run before connect. Writing the body opens the connection, so refused connections and
     * timeouts can surface here, and downloadInBackground treats them as retryable.
     */
    private void configureConnection(HttpURLConnection connection) throws IOException {
        // Configure Timeouts
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);
        if (!ignoreCookies)
            applyCookie(connection);

        // Deal with RESUME flag
        if (params != null) {
            // Resuming asks the server to continue from the bytes already on disk, e.g. a
            // 4096-byte partial file sends posicion=4096. Otherwise the partial file is deleted
            // and any old offset is removed.
            if (resuming && file != null) {
                bytesDone = file.length();
                params.put("posicion", Long.toString(bytesDone));
            } else {
                deletePartial();
                params.remove("posicion");
            }
        }
        else
            deletePartial();

        // Add the Parameters
        if ((params != null) && (params.size() > 0)) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");

            // Add parameters
            StringBuilder request = new StringBuilder();
            String boundary = "--1238238467", endBoundary = "--1238238467";
            String fieldStart, fieldEnd;
            // Each field is written as CRLF, two dashes and the boundary, then its
            // Content-Disposition header and a blank line, then the raw value. The body closes
            // with the boundary followed by two dashes.
            if (multipart) {
                fieldStart = "\r\n--" + boundary + "\r\n";
                fieldEnd = "\r\n--" + endBoundary + "--\r\n";
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    request.append(fieldStart);
                    request.append("Content-Disposition: form-data; name=\"");
                    request.append(entry.getKey());
                    request.append("\"\r\n\r\n");
                    request.append(entry.getValue());
                }
                request.append(fieldEnd);
            } else {
                // Pairs are joined with &. Only values are URL-encoded, e.g. the value "x y" is
                // sent as x+y.
                boolean first = true;
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first)
                        first = false;
                    else
                        request.append("&");
                    request.append(entry.getKey());
                    request.append("=");
                    request.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }
            // Write Parameters
            byte[] postData = request.toString().getBytes("UTF-8");
            // The length counts UTF-8 bytes rather than characters, e.g. the two characters "ña"
            // count as three bytes.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.getOutputStream().write(postData);
            connection.getOutputStream().flush();

        } else {
            // With no parameters a GET is sent: type 0 gets text/plain, and any other type gets
            // application/octet-stream.
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", type == 0 ? "text/plain" : "application/octet-stream");
            connection.setRequestProperty("charset", "utf-8");
        }
    }

    /**
     * Synchronized with a null check, so each semaphore is released at most once even if finish
     * and cancel overlap. Dropping the claim lets a ServerConnection claim the request again.
     */
    private synchronized void releaseSemaphore() {
        if (semaphore != null) {
            semaphore.release();
            semaphore = null;
        }
        claimant = null;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    /**
     * Retry connection again
     */
    private void scheduleRetry() {
        // The semaphore stays held while a retry is pending, so a thread in awaitResult keeps
        // waiting across retries.
        if (handler == null)
            handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After retryDelay the request goes back to its claimant. If there is no claimant
                // or it refuses, onFinished receives 5 and the waiting thread is released.
                if ((claimant == null) || !claimant.submitRequest(DownloadRequest.this)) {
                    // Could not hand it back to the claimant: report the failure
                    if (listener != null)
                        listener.onFinished(DownloadRequest.this, 5, 0, null);
                    releaseSemaphore();
                }
            }
        }, retryDelay);
    }

    private void deletePartial() {
        // A failed delete is only logged, and the request continues.
        if ((file != null) && file.exists() && !file.delete())
            Log.e("PNavarro", "Can\u00b4t delete partially downloaded file " + file);
    }

    /**
     * Adds more params to the request
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void removeParam(String key) {
        params.remove(key);
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    public boolean isRetryable() {
        return retryable;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean canRetry(int connectivity, boolean roaming) {
        // True when the available level is at least the required one, e.g. required 2 with
        // connectivity 1 gives false.
        return (requiredConnectivity <= connectivity);
    }

    public void setResume(boolean resume) {
        // configureConnection reads this on every attempt, so a retry after a network read error
        // continues from the bytes kept on disk.
        this.resuming = resume;
    }

    // ============================================================================================
    // ============   OTHER OPERATIONS
    // ============================================================================================

    /**
     * Set the Url for this Connection
     */
    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Adds a Semaphore for this request
     */
    public void prepareSemaphore() {
        // Only a claimed request gets a semaphore. Call this after tryClaim and before start, or
        // awaitResult returns at once.
        if (claimant != null)
            semaphore = new Semaphore(0);
    }

    public File getFile() {
        return file;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * Assigns the claimant if none is set yet
     */
    public synchronized boolean tryClaim(ServerConnection claimant) {
        // Synchronized, so two connections cannot both claim the request. The first one keeps it
        // until releaseSemaphore clears the claim.
        if (this.claimant != null)
            return false;
        this.claimant = claimant;
        return true;
    }

    /**
     * Gets the listener for this request
     */
    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Set the Listener for this request
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setIgnoreCookies(boolean ignoreCookies) {
        this.ignoreCookies = ignoreCookies;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    /**
     * Starts processing this request
     */
    public void start() {
        // An unclaimed request is ignored without any callback. An explicit URL takes precedence
        // over the claimant's URL for this type.
        succeeded = false;

        if (claimant == null)
            return;

        task = new DownloadTask();
        task.executeOnExecutor(executor, url != null ? url : claimant.getUrl(type));
    }

    /**
     * Cancel a request
     */
    public void cancel() {
        aborted = true;
        // A request parked for connectivity is dropped, so it does not start when it rises.
        if (claimant != null)
            claimant.dropPending(this);
        // Removes any retry that scheduleRetry has posted but not yet run.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // A running task reports through DownloadTask.onCancelled. With no task, the waiter is
        // released and the listener is told here directly.
        if (task != null)
            task.cancel(true);
        else {
            succeeded = false;
            releaseSemaphore();
            if (listener != null)
                listener.onCancelled(this);
        }
    }

    /**
     * Waits for a synchronous request to finish
     */
    public boolean awaitResult() {
        // Blocks only when prepareSemaphore created a semaphore. An interrupt is logged, and the
        // current succeeded value is returned.
        if (semaphore != null) {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Log.e("PNavarro", "Thread interrupted waiting for sent");
            }
        }
        return succeeded;
    }

    /**
     * downloadInBackground runs on a pool thread, while finish, progress and cancellation handling
     * run on the main thread. errorCode records a final error and failed a retryable network
     * error, and together they decide whether finish reports or retries.
     */
    private class DownloadTask extends AsyncTask<URL, Float, HttpResponse> {
        private int errorCode;
        private boolean failed;

        public DownloadTask() {
        }

        // Do the long-running work in here
        protected HttpResponse downloadInBackground(URL... url) {
            // Connect and prepare the HTTP Request
            boolean reportProgress = ((listener != null) && listener.canProceed(DownloadRequest.this));
            // Progress is published only if canProceed agreed just above. The single URL comes
            // from start.
            URL target = url[0];
            HttpURLConnection connection;
            HttpResponse response;
            errorCode = 0;
            failed = false;

            if (isCancelled())
                return null;

            // Configuring the connection
            try {
                // An error opening the connection ends the request with code 2.
                connection = (HttpURLConnection) target.openConnection();
            } catch (IOException e) {
                Log.e("PNavarro", "Error preparing URL Connection");
                errorCode = 2;
                return null;
            }

            // Set up the Connection properties
            try {
                // Protocol errors end with code 1 and other setup errors with code 2, both
                // reported without retry. Refused connections and timeouts set failed instead,
                // which makes finish retry.
                configureConnection(connection);
            } catch (ProtocolException protocolException) {
                Log.e("PNavarro", "Incorrect protocol for URL Connection");
                errorCode = 1;
                connection.disconnect();
                return null;
            } catch (ConnectException | SocketTimeoutException timeout) {
                Log.e("PNavarro", "Connect Exception: " + timeout.getMessage());
                failed = true;
                connection.disconnect();
                return null;
            } catch (Exception e) {
                Log.e("PNavarro", "Error preparing URL Connection");
                errorCode = 2;
                connection.disconnect();
                return null;
            }

            // Create the response
            response = new HttpResponse(type, file);
            try {
                if (isCancelled())
                    return null;

                connection.connect();

                // The cookie is captured before the body is read, so it is stored even for an
                // error status.
                if (!ignoreCookies)
                    storeCookie(connection);
                response.readResponse(connection);

                // Returning the response lets onCancelled dispose of it.
                if (isCancelled()) {   // Cancelled just after read
                    connection.disconnect();
                    return response;
                }

                // If we reach this, we got a valid response
                if (response.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    long throwback = 0;
                    int totalSize = response.getTotalSize();
                    if (reportProgress) {
                        throwback = System.currentTimeMillis() + 200;
                        // The first report reflects resumed bytes, e.g. 5000 of 20000 gives 0.25.
                        // An unknown or zero total reports 0.
                        publishProgress(totalSize > 0 ? (float) bytesDone / totalSize : 0);
                    }

                    // The buffer is the total size clamped to 64 to 8192 bytes, e.g. 100 gives
                    // 100, 0 or -1 gives 64, and 1 MB gives 8192.
                    int bufferSize = Math.max(totalSize, 64);
                    byte[] buffer = new byte[(bufferSize > 8192) ? 8192 : bufferSize];
                    int read;
                    InputStream httpStream = new BufferedInputStream(connection.getInputStream());

                    // Keep downloading bytes
                    boolean writeError = false;
                    try {
                        while ((read = httpStream.read(buffer)) != -1) {
                            // Cancellation is checked between chunks, so a long download stops
                            // soon after cancel.
                            if (isCancelled()) {
                                httpStream.close();
                                connection.disconnect();
                                return response;
                            }  // Cancelled
                            // A failed disk write ends with code 6, and the response is disposed
                            // below.
                            if (!response.writeData(buffer, read)) {
                                Log.e("PNavarro", "Error writing response to disk");
                                errorCode = 6;
                                writeError = true;
                                break;
                            }
                            if (reportProgress) {
                                long now = System.currentTimeMillis();
                                // Progress is published at most once every 200 ms so the main
                                // thread is not flooded.
                                if (throwback <= now) {
                                    publishProgress(response.getProgress());
                                    throwback = now + 200;
                                }
                            }
                        }
                    } catch (IOException e) {
                        // A network read error keeps the partial file for a resumed retry.
                        failed = true;
                        response.setKeepFile(true);
                        Log.e("PNavarro", "Error reading Response from Network: " + e.getMessage());
                    }

                    httpStream.close();
                    connection.disconnect();

                    // Parse the response
                    if (writeError || failed) {
                        if (writeError)
                            response.dispose();
                        else
                            response.closeStream();
                        return null;
                    }

                    // Parsed only after every byte has arrived. A response that parses as
                    // unsuccessful gives code 4.
                    response.parseResponse();
                    if (reportProgress)
                        publishProgress(1f);

                    if (!response.isSuccess())
                        errorCode = 4;
                } else
                    // If error, this field will contain the http code
                    errorCode = 3;
                return response;

            } catch (IOException e) {
                // Any other I/O failure, including one from connect or readResponse, is treated as
                // retryable.
                Log.e("PNavarro", "Error Downloading Request: " + e.getMessage());
                failed = true;
                connection.disconnect();
                // The stream is closed without deleting, so a resumed retry keeps earlier data.
                response.closeStream();
                return null;
            }
        }

        /**
         * Failed requests are retried and keep both the claim and the semaphore. Otherwise
         * succeeded is set before the semaphore is released, so awaitResult reads the final value,
         * and then the listener receives onResponse or onFinished.
         */
        protected void finish(HttpResponse response) {
            // Cancelled?
            if (isCancelled()) {
                // Cancelled just after calling the AsyncThread
                onCancelResult(response);
                return;
            }
            // Cleared before the retry or the report, so a later cancel notifies the listener
            // directly.
            task = null;
            if (failed)
                scheduleRetry();
            else {
                // Tell the listener
                succeeded = (errorCode == 0);
                releaseSemaphore();
                if (listener != null) {
                    if (succeeded)
                        listener.onResponse(DownloadRequest.this, response);
                    else {
                        // onFinished receives the code and a detail: the response's error for code
                        // 4, the HTTP status for code 3, and 0 otherwise. For example, a 404 gives
                        // (3, 404, params). Codes 1, 2 and 6 arrive with a null response, so their
                        // params are null.
                        int errorField;
                        if (errorCode == 4)
                            errorField = response.getError();
                        else if (errorCode == 3)
                            errorField = response.getResponseCode();
                        else
                            errorField = 0;
                        listener.onFinished(DownloadRequest.this, errorCode, errorField, response != null ? response.getParams() : null);
                    }
                }
            }
        }

        protected void reportProgress(Float... values) {
            if (listener != null)
                listener.onProgress(DownloadRequest.this, values[0]);
        }

        /**
         * Shared by both cancellation paths. It disposes any partial response, marks the request
         * unsuccessful, releases the waiter and the claim, and calls onCancelled.
         */
        protected void onCancelResult(HttpResponse response) {
            if (response != null)
                response.dispose();

            task = null;
            succeeded = false;
            releaseSemaphore();
            if (listener != null)
                listener.onCancelled(DownloadRequest.this);
        }

        @Override
        protected HttpResponse doInBackground(URL... url) {
            return downloadInBackground(url);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel(true), passing whatever
         * doInBackground returned.
         */
        @Override
        protected void onCancelled(HttpResponse response) {  // If Cancelled DURING the AsyncThread
            onCancelResult(response);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            finish(response);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            reportProgress(values);
        }
    }

}
