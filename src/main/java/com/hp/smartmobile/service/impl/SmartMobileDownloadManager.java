/*
 * Downloads a URL with a GET or POST request into a file named after a per-download uuid, and
 * reports each stage to a DownloadListener. Every download entry point creates the target
 * directory, fetches or creates a DownloadTask keyed by uuid in mTasks, and runs the whole
 * transfer on the calling thread. The task writes the body to disk, optionally keeping the leading
 * bytes out of the file for a header comparison. It then renames the file with an extension taken
 * from the MIME type or the Content-Disposition file name. A DownloadCallback turns each stage
 * into a status update posted to the main looper, and the base callback removes the task from
 * mTasks when the download ends; abort(uuid) reaches a running task through the same map.
 */
package com.hp.smartmobile.service.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hp.smartmobile.IContextable;
import com.hp.smartmobile.Utils;
import com.hp.smartmobile.domain.Download;
import com.hp.smartmobile.net.HttpClientProxy;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.IDownloadManager;
import com.hp.smartmobile.service.SmartMobileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class SmartMobileDownloadManager extends SmartMobileService implements IDownloadManager, DownloadService {
    /**
     * Read buffer of 10 KiB; each is.read call fills at most this many bytes, which is the chunk
     * size the header split in the read loop works with.
     */
    private final static int BUFFER_SIZE = 1024 * 10;
    /**
     * Number of leading bytes kept out of the file when the header check is on; the same count is
     * subtracted from Content-Length when deciding whether an existing file is already complete.
     */
    private final static int DEFAULT_CHECK_LEN = 40;
    /**
     * Reference bytes that checkDownloadHeader compares against; its length equals
     * DEFAULT_CHECK_LEN, so only a header collected with the default length can match it.
     */
    private final static byte[] DOWNLOAD_HEADER_BYTE = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * One client shared by all tasks: created in onCreate, closed in onDestroy, and replaced
     * inside DownloadTask when consuming a response fails, so downloads must start after onCreate.
     */
    private HttpClientProxy mClient;
    // support concurrent download
    private ConcurrentHashMap<String, DownloadTask> mTasks;

    /**
     * Bound to the main looper, so listener calls posted through it run on the main thread
     * whatever thread runs the download.
     */
    private Handler mHanlder;

    public SmartMobileDownloadManager(IContextable ctx) {
        super(ctx);
        this.mTasks = new ConcurrentHashMap<String, DownloadTask>();
        this.mHanlder = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCreate() {
        // call ready
        OnStatusChangeListener l = getInitializtionListener();
        Context ctx = (Context) getContext().getRawContext();
        this.mClient = Utils.getHttpClient(ctx);
        // The listener is told only after mClient is set, so a download started from onReady finds
        // a client.
        if (l != null) {
            l.onReady(this);
        }
    }

    @Override
    protected void onDestroy() {
        this.mClient.close();
    }

    /**
     * Returns the existing task for this uuid, so repeated calls and abort share one task; an
     * existing task keeps the url it was created with even if a different url is passed.
     */
    protected DownloadTask obtainTask(String url, String uuid) {
        DownloadTask task = this.mTasks.get(uuid);
        if (task == null) {
            task = new DownloadTask(url);
            this.mTasks.put(uuid, task);
        }
        return task;
    }

    /**
     * Called by DownloadCallback when a download ends, whatever the outcome.
     */
    protected void releaseTask(String uuid) {
        if (this.mTasks.get(uuid) != null) {
            this.mTasks.remove(uuid);
        }
    }

    /**
     * Arrays.equals needs the same length and the same bytes in order, so a header of any other
     * length fails.
     */
    protected boolean checkDownloadHeader(byte[] checkHeader) {
        return Arrays.equals(checkHeader, DOWNLOAD_HEADER_BYTE);
    }

    @Override
    public void download(String url, String path, DownloadListener l, String data, int opt) {
        // A fresh random uuid gives each call its own task and target file name; the uuid reaches
        // the caller in the Download objects the listener receives, which is how abort(uuid) can
        // target it.
        String uuid = UUID.randomUUID().toString();
        download(url, path, l, uuid, false, data, opt);
    }

    @Override
    public void downloadStream(String url, String path, DownloadListener l, String data, int opt) {
        String uuid = UUID.randomUUID().toString();
        downloadStream(url, path, l, uuid, false, data, opt);
    }

    @Override
    public void download(String url, String path, DownloadListener l, String uuid,
                         boolean isMgrMime, String data, int opt) {
        // The result of mkdirs is not checked; if the directory is still missing, opening the
        // FileOutputStream later throws an IOException that ends in onFail.
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The target has no extension yet; one may be appended by a rename after the transfer
        // completes.
        String target = path + File.separator + uuid;
        DownloadTask task = this.obtainTask(url, uuid);
        this.mTasks.put(uuid, task);
        // This call blocks until the transfer ends; checkHeadByte is false, so the whole body goes
        // into the file.
        task.download(target, new DownloadCallback(url, uuid, l), false, isMgrMime, data, opt);
    }

    @Override
    public void downloadStream(String url, String path, DownloadListener l, String uuid,
                               boolean isMgrMime, String data, int opt) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String target = path + File.separator + uuid;
        DownloadTask task = this.obtainTask(url, uuid);
        // Passing true diverts the first DEFAULT_CHECK_LEN bytes into the header that onComplete
        // compares.
        task.download(target, new DownloadCallback(url, uuid, l), true, isMgrMime, data, opt);
    }

    @Override
    public void abort(String uuid) {
        // Only tasks still in mTasks can be aborted; once the base callback has released the task,
        // this does nothing.
        DownloadTask task = this.mTasks.get(uuid);
        if (task != null) {
            task.abort();
        }
    }

    @Override
    public void downloadStreamInCaller(String url, String path, DownloadListener l,
                                       String data, int opt) {
        String uuid = UUID.randomUUID().toString();
        // Same as downloadStream's entry point except that the listener is called on this calling
        // thread instead of through the main-looper Handler, and the header check is off.
        this.downloadStreamCallbackInCaller(url, path, l, uuid, false, data, opt);
    }

    void downloadStreamCallbackInCaller(String url, String path,
                                        final DownloadListener l, String uuid, boolean isMgrMime,
                                        String data, int opt) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String target = path + File.separator + uuid;
        DownloadTask task = this.obtainTask(url, uuid);
        // The anonymous subclass keeps the base status values but calls the listener directly. Its
        // onPending already runs inside the DownloadCallback constructor, so the pending update
        // reaches the listener before task.download starts.
        task.download(target, new DownloadCallback(url, uuid, l) {

            @Override
            public void onPending() {
                // call listener
                if (this.mListener != null) {
                    // update status to caller
                    mDownload.setStatus(1);
                    Download download = new Download(this.mDownload);
                    this.mListener.onDownloadStatusUpdated(download);
                }
            }

            @Override
            public void onProgress(int percent, long downloaded, long total, String mime) {
                // call listener
                if (this.mListener != null) {
                    // update status to caller
                    mDownload.setProgress(percent);
                    mDownload.setMimeType(mime);
                    mDownload.setStatus(2);
                    Download download = new Download(this.mDownload);
                    this.mListener.onDownloadStatusUpdated(download);
                }
            }

            @Override
            public void onAbort() {
                // call listener
                if (this.mListener != null) {
                    // update status to caller
                    mDownload.setStatus(5);
                    Download download = new Download(this.mDownload);
                    this.mListener.onDownloadStatusUpdated(download);
                }
            }

            @Override
            public void onComplete(String path, byte[] checkHeader) {
                // call listener
                if (this.mListener != null) {
                    // update status to caller
                    if (checkHeader != null &&
                            !checkDownloadHeader(checkHeader)) {
                        // header check fail
                        this.mDownload.setStatus(4);
                        // Same status 4 and message as the base class, delivered synchronously.
                        this.mDownload.setError("check header bytes fail!");
                        Download download = new Download(this.mDownload);
                        this.mListener.onDownloadStatusUpdated(download);
                    } else {
                        // header check ok
                        this.mDownload.setStatus(3);
                        this.mDownload.setProgress(100);
                        this.mDownload.setPath(path);
                        Download download = new Download(this.mDownload);
                        download.setCheckHeader(checkHeader);
                        this.mListener.onDownloadStatusUpdated(download);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                // call listener
                if (this.mListener != null) {
                    // update status to caller
                    this.mDownload.setStatus(4);
                    this.mDownload.setError(error);
                    Download download = new Download(this.mDownload);
                    this.mListener.onDownloadStatusUpdated(download);
                }
            }
        }, false, isMgrMime, data, opt);
    }

    /**
     * Holds one mutable Download per transfer, updates it at each stage and hands the listener a
     * new Download built from it. The statuses set are 1 pending, 2 progress, 3 complete, 4 fail
     * and 5 abort.
     */
    public class DownloadCallback {
        protected DownloadListener mListener;
        protected Download mDownload;

        public DownloadCallback(String url, String uuid, DownloadListener l) {
            this.mListener = l;
            this.mDownload = new Download(url);
            this.mDownload.setUuid(uuid);
            // Runs from the constructor, so the pending status is reported as soon as the callback
            // exists; a subclass override of onPending runs here too.
            this.onPending();
        }

        public void onPending() {
            // call listener
            if (this.mListener != null) {
                // update status to caller
                this.mDownload.setStatus(1);
                // The runnable gets a Download built from mDownload now rather than mDownload
                // itself, so the queued call does not read the object that later stages keep
                // changing.
                final Download download = new Download(this.mDownload);
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(download);
                    }
                });
            }
        }

        public void onProgress(int percent, long downloaded, long total, String mime) {
            // call listener
            if (this.mListener != null) {
                // update status to caller
                this.mDownload.setProgress(percent);
                this.mDownload.setMimeType(mime);
                // Percent and mime come from DownloadTask, which calls this only when the percent
                // has risen by more than 2 points since the last report.
                this.mDownload.setStatus(2);
                final Download download = new Download(this.mDownload);
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(download);
                    }
                });
            }
        }

        public void onAbort() {
            // call listener
            if (this.mListener != null) {
                // update status to caller
                this.mDownload.setStatus(5);
                final Download download = new Download(this.mDownload);
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(download);
                    }
                });
            }
            // The task leaves mTasks even when there is no listener, so a later call with the same
            // uuid gets a new task.
            releaseTask(this.mDownload.getUuid());
        }

        /**
         * A null checkHeader means no header was collected and counts as success; a non-null one
         * must equal DOWNLOAD_HEADER_BYTE, otherwise status 4 with an error is sent instead of 3.
         * On success the final path and header go to the listener.
         */
        public void onComplete(String path, byte[] checkHeader) {
            // call listener
            if (this.mListener != null) {
                // update status to caller
                if (checkHeader != null &&
                        !checkDownloadHeader(checkHeader)) {
                    // header check fail
                    this.mDownload.setStatus(4);
                    this.mDownload.setError("check header bytes fail!");
                    final Download download = new Download(this.mDownload);
                    mHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDownloadStatusUpdated(download);
                        }
                    });
                } else {
                    // header check ok
                    this.mDownload.setStatus(3);
                    // Forced to 100 because progress reports only fire on jumps of more than 2
                    // points and may stop short of 100.
                    this.mDownload.setProgress(100);
                    this.mDownload.setPath(path);
                    final Download download = new Download(this.mDownload);
                    download.setCheckHeader(checkHeader);
                    mHanlder.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDownloadStatusUpdated(download);
                        }
                    });
                }
            }
            releaseTask(this.mDownload.getUuid());
        }

        public void onFail(String error) {
            // call listener
            if (this.mListener != null) {
                // update status to caller
                this.mDownload.setStatus(4);
                this.mDownload.setError(error);
                final Download download = new Download(this.mDownload);
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDownloadStatusUpdated(download);
                    }
                });
            }
            releaseTask(this.mDownload.getUuid());
        }
    }

    /**
     * Per-uuid transfer state. One call to download runs the request, the header parsing, the read
     * loop and the final rename, and it ends with exactly one of onAbort, onComplete or onFail,
     * unless the task was already running.
     */
    private class DownloadTask {
        /**
         * Set inside the synchronized block in download and cleared by abort, hence the null
         * checks before each use.
         */
        private HttpRequestBase mRequest;
        private String mUrl;
        private AtomicBoolean mIsAborted;
        private AtomicBoolean mIsRunning;
        /**
         * Stays 1 until a Content-Length header is read; it is the divisor of the progress
         * percent.
         */
        private long mContentLen = 1;
        private long mDownloadLen = 0;
        private String mMimeType = "";
        private String mFileName = "";
        /**
         * Percent of the last progress report, used to throttle onProgress.
         */
        private int mLastUpdate = 0;

        public DownloadTask(String url) {
            this.mIsAborted = new AtomicBoolean();
            this.mIsRunning = new AtomicBoolean();
            this.mUrl = url;
            this.mIsAborted.set(false);
        }

        public void download(String path, DownloadCallback callback,
                             boolean checkHeadByte, boolean isMgrMime, String data, int opt) {
            this.download(path, callback, checkHeadByte, DEFAULT_CHECK_LEN,
                    isMgrMime, data, opt);
        }

        public void download(String path, DownloadCallback callback,
                             boolean checkHeadByte, int checkHeaderLen,
                             boolean isMgrMime, String data, int opt) {
            // A call while the task is running returns at once, with no callback beyond the
            // pending one its new DownloadCallback already sent.
            if (this.mIsRunning.get()) {
                // already running
                return;
            }
            this.mIsRunning.set(true);
            // download
            boolean downloaded = false;
            String error = null;
            HttpResponse resp = null;
            byte[] checkHeader = null;
            // Length of an existing target file, or 0 if there is none; used to skip downloading a
            // file that is already complete.
            long tlen = 0;
            // check target file
            if (!this.mIsAborted.get()) {
                // With isMgrMime set, the existing file is never measured, so the
                // already-downloaded shortcut below cannot apply.
                if (!isMgrMime) {
                    File t = new File(path);
                    if (t.exists() && t.isFile()) {
                        tlen = t.length();
                    }
                }
                // download
                try {
                    // Shares the monitor with abort(), so an abort that arrives during execute
                    // waits until execute returns and then aborts the request whose body is being
                    // read.
                    synchronized (this) {
                        if (opt == HTTP_METHOD_POST) {
                            // post
                            HttpPost post = new HttpPost(this.mUrl);
                            // Null or empty data sends a POST with no body; other data is sent as
                            // a UTF-8 string entity.
                            if (!TextUtils.isEmpty(data)) {
                                StringEntity entity =
                                        new StringEntity(data, "utf-8");
                                post.setEntity(entity);
                            }
                            this.mRequest = post;
                        } else {
                            // get
                            HttpGet get = new HttpGet(this.mUrl);
                            this.mRequest = get;
                        }
                        // Any exception leaves resp null and its text becomes the onFail error,
                        // unless the task was aborted.
                        resp = mClient.execute(this.mRequest);
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                if (resp != null) {
                    InputStream is = null;
                    int byteh = 0;
                    boolean isByteSet = true;
                    FileOutputStream os = null;
                    try {
                        // Any status other than 200, including other 2xx codes, is treated as
                        // failure.
                        if (200 != resp.getStatusLine().getStatusCode()) {
                            // On a status other than 200, the request is aborted instead of
                            // reading the body, unless abort() has already done so.
                            if (this.mRequest != null) {
                                this.mRequest.abort();
                            }
                            error =
                                    "Connect server fail and status code is " +
                                            Integer.toString(resp.getStatusLine().getStatusCode());
                            // fails
                        } else {
                            // success
                            is = resp.getEntity().getContent();
                            // get content-length and mime
                            Header[] headers = resp.getAllHeaders();
                            for (Header header : headers) {
                                if (header.getName().equalsIgnoreCase("content-length")) {
                                    mContentLen = Long.parseLong(header.getValue());
                                } else if (header.getName().equalsIgnoreCase("content-type")) {
                                    // Only the media type is kept: "text/html; charset=utf-8"
                                    // becomes "text/html".
                                    String mime = header.getValue().split(";")[0];
                                    mMimeType = mime;
                                } else if (header.getName().equalsIgnoreCase("content-disposition")) {
                                    // The whole value is lowercased, so the file name is too:
                                    // attachment; filename="Report.PDF" splits into "attachment"
                                    // and "filename=\"report.pdf\"".
                                    String disposition = header.getValue().toLowerCase(Locale.ENGLISH);
                                    String[] dis = disposition.split(";");
                                    for (int i = 0; i < dis.length; i++) {
                                        dis[i] = dis[i].trim();
                                    }
                                    if (dis.length > 1 &&
                                            dis[0].equals("attachment") &&
                                            dis[1].startsWith("filename=")) {
                                        StringBuilder temp = new StringBuilder(dis[1]);
                                        // Drops the nine characters of "filename=", then a leading
                                        // and a trailing quote are removed independently, giving
                                        // report.pdf in the example above.
                                        temp.delete(0, 9);
                                        if (temp.length() > 0) {
                                            char first = temp.charAt(0);
                                            char last = temp.charAt(temp.length() - 1);
                                            if (first == '"') {
                                                temp.deleteCharAt(0);
                                            }
                                            if (last == '"') {
                                                temp.deleteCharAt(temp.length() - 1);
                                            }
                                            this.mFileName = temp.toString();
                                        }
                                    }
                                }
                            }
                            // check declared length and real target file length
                            if (!isMgrMime &&
                                    this.mContentLen > 0 &&
                                    tlen > 0 &&
                                    tlen == (checkHeadByte ? this.mContentLen - checkHeaderLen : this.mContentLen)) {
                                // check file length and content length
                                // is equal, NOT need to re-download.
                                downloaded = true;
                                // The existing file counts as complete when its length equals
                                // Content-Length, or Content-Length minus checkHeaderLen when the
                                // header is kept out of the file: with Content-Length 1040 and the
                                // check on, a 1000-byte file matches. The body is not read, so
                                // checkHeader stays null.
                                if (this.mRequest != null) {
                                    this.mRequest.abort();
                                }
                            }
                            // processing download
                            if (!downloaded) {
                                // Opening the stream truncates any existing file at the target
                                // path.
                                os = new FileOutputStream(path);
                                byte[] buf = new byte[BUFFER_SIZE];
                                // The header buffer is filled from the start of the body and those
                                // bytes never reach the file.
                                if (checkHeadByte) {
                                    // the first checkHeaderLen bytes are kept out of
                                    // the file for the header check
                                    checkHeader = new byte[checkHeaderLen];
                                }
                                // download data
                                int len = 0;
                                // The abort flag is checked before every read, and the loop also
                                // stops when read returns -1 at the end of the body.
                                while (!this.mIsAborted.get() &&
                                        (len = is.read(buf)) > 0) {
                                    // Header bytes are counted too, so the percent is measured
                                    // against the full Content-Length.
                                    this.mDownloadLen += len;
                                    // check header
                                    if (isByteSet && checkHeadByte) {
                                        // bytes still missing from the header
                                        int rest = checkHeaderLen - byteh;
                                        // Example: first read of 30 bytes gives rest 40 and nlen
                                        // -10, so all 30 go to the header and byteh becomes 30; a
                                        // next read of 100 gives rest 10 and nlen 90, so 10 bytes
                                        // finish the header and 90 are written from offset 10.
                                        int nlen = len - rest;
                                        if (nlen >= 0) {
                                            // header completed, write the remainder
                                            System.arraycopy(buf, 0, checkHeader, byteh, rest);
                                            if (nlen > 0) {
                                                os.write(buf, rest, nlen);
                                            }
                                            isByteSet = false;
                                        } else {
                                            // whole buffer still belongs to the header
                                            System.arraycopy(buf, 0, checkHeader, byteh, len);
                                            byteh += len;
                                        }
                                    } else {
                                        // write all buf
                                        os.write(buf, 0, len);
                                    }
                                    // calculate percent
                                    int percent =
                                            (int) (this.mDownloadLen * 100 / this.mContentLen);
                                    // Example: Content-Length 1000 and 30 bytes read gives percent
                                    // 3, and 3 - 0 > 2 sends a report; the next report waits for
                                    // percent 6.
                                    if (percent - this.mLastUpdate > 2) {
                                        // notify progress
                                        this.mLastUpdate = percent;
                                        callback.onProgress(percent, this.mDownloadLen,
                                                this.mContentLen, this.mMimeType);
                                    }
                                }
                                // flush
                                os.flush();
                                os.close();
                                // An abort that stops the loop leaves a partial file, which is
                                // deleted below.
                                if (this.mIsAborted.get()) {
                                    // not download completed.
                                } else {
                                    downloaded = true;
                                }
                                if (!downloaded) {
                                    // delete temp file
                                    File t = new File(path);
                                    t.delete();
                                }
                            }
                        }
                    } catch (IOException e) {
                        // The partial file is deleted only if the output stream was opened; a
                        // failure before that leaves nothing to remove.
                        error = e.toString();
                        if (os != null) {
                            try {
                                os.close();
                                // delete file
                                File t = new File(path);
                                t.delete();
                            } catch (IOException ioe) {
                                // nothing
                            }
                        }
                    } finally {
                        try {
                            // consume entity content (a status without a body has none)
                            if (resp.getEntity() != null) {
                                // Consuming the rest of the body releases the connection; after an
                                // abort or the shortcut there may be nothing left to read.
                                resp.getEntity().consumeContent();
                            }
                        } catch (IOException e) {
                            // re-init httpclient
                            Context ctx =
                                    (Context) getContext().getRawContext();
                            // A failure here replaces the shared client, which all other tasks
                            // also use.
                            mClient.close();
                            mClient = Utils.getHttpClient(ctx);
                        }
                    }
                }
            }
            // download data
            if (this.mIsAborted.get()) {
                // aborted
                callback.onAbort();
            } else if (downloaded) {
                // Downloaded to temp path
                File temp = new File(path);
                // Reached only when not aborted, since an abort is checked first and wins even if
                // the body was fully written. The extension comes from the MIME type first, then
                // from the Content-Disposition file name.
                if (this.mMimeType != null && this.mMimeType.length() > 0) {
                    String ext = Utils.getFileExtByMime(this.mMimeType);
                    if (ext == null &&
                            this.mFileName != null &&
                            this.mFileName.length() > 0) {
                        ext = getFileNameExt(this.mFileName);
                    }
                    if (ext != null && ext.length() > 0) {
                        // rename temp file to path.$ext
                        File temp2 = new File(path + "." + ext);
                        // If the rename fails, the downloaded file is deleted and the download is
                        // reported as failed.
                        boolean renamed = temp.renameTo(temp2);
                        if (renamed) {
                            callback.onComplete(
                                    temp2.getAbsolutePath(), checkHeadByte ? checkHeader : null);
                        } else {
                            // rennamed fail
                            temp.delete();
                            callback.onFail("Add file ext fail!");
                        }
                    } else {
                        callback.onComplete(
                                temp.getAbsolutePath(), checkHeadByte ? checkHeader : null);
                    }
                } else if (this.mFileName != null &&
                        this.mFileName.length() > 0) {
                    // No MIME type was seen, so only the file name can supply an extension.
                    String ext = getFileNameExt(this.mFileName);
                    if (ext != null && ext.length() > 0) {
                        // rename temp file to path.$ext
                        File temp2 = new File(path + "." + ext);
                        boolean renamed = temp.renameTo(temp2);
                        if (renamed) {
                            callback.onComplete(
                                    temp2.getAbsolutePath(), checkHeadByte ? checkHeader : null);
                        } else {
                            // rennamed fail
                            temp.delete();
                            callback.onFail("Add file ext fail!");
                        }
                    } else {
                        callback.onComplete(
                                temp.getAbsolutePath(), checkHeadByte ? checkHeader : null);
                    }
                } else {
                    // Neither a MIME type nor a file name: the file keeps its extensionless uuid
                    // name.
                    callback.onComplete(
                            temp.getAbsolutePath(), checkHeadByte ? checkHeader : null);
                }
            } else {
                // fails
                callback.onFail(error);
            }
            // Cleared only after the final callback has run or been posted.
            this.mIsRunning.set(false);
        }

        /**
         * Synchronized with the request block in download; clearing mRequest makes the later null
         * checks skip a second abort.
         */
        public synchronized void abort() {
            this.mIsAborted.set(true);
            if (mRequest != null) {
                mRequest.abort();
                mRequest = null;
            }
        }

        /**
         * Examples: "report.tar.gz" gives "gz", ".profile" gives null because the dot is at index
         * 0, and "archive." gives "", which callers treat as no extension.
         */
        private String getFileNameExt(String fileName) {
            int id = fileName.lastIndexOf('.');
            if (id > 0) {
                String ext = fileName.substring(id + 1);
                // An extension containing a path separator or NUL is rejected, so path + "." + ext
                // cannot point outside the target file name.
                if (ext.indexOf('/') < 0 && ext.indexOf('\\') < 0 && ext.indexOf('\0') < 0) {
                    return ext;
                }
            }
            return null;
        }
    }

}
