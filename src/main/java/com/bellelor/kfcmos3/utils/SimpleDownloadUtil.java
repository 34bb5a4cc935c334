/*
 * Downloads a URL to a local file over HTTP GET or POST, either blocking on the calling thread
 * through downloadNow or queued on a one-thread executor through download. Each request becomes a
 * Download runnable that writes to a temporary file named file plus ".idi", resumes from that
 * file's length with a Range header, and renames it to the target name once the body is fully
 * read. Status and progress changes are posted to the main looper and passed to every registered
 * DownloadListener. The downloads list, guarded by lock, holds queued tasks so that a second
 * request for a queued URL is refused, and when the last task finishes the pool is shut down and
 * created again on next use.
 */
package com.bellelor.kfcmos3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hp.smartmobile.Utils;
import com.hp.smartmobile.net.HttpClientProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

/**
 * 简单下载类
 */
public class SimpleDownloadUtil {

	/** 仅支持的下载线程数 */
	public static final int DOWNLOAD_THREADS_COUNT = 1;
	/** GET请求方式下载 */
	public static final int DOWNLOAD_METHOD_GET = 0;
	/** POST请求方式下载 */
	public static final int DOWNLOAD_METHOD_POST = 1;
	/** 下载时缓冲区字节大小 */
	public static final int DOWNLOAD_BUFFER_SIZE = 4096;
	/** 下载地址连接超时10秒 */
	public static final int CONNECTION_TIME_OUT = 10 * 1000;

	/** 未完成下载文件名后缀 */
	public static final String DOWNLOADING_SUFFIX = ".idi";

	/**
	 * Name of the log4j logger that getLogger looks up.
	 */
	private static final String TAG = SimpleDownloadUtil.class.getSimpleName();

	/**
	 * Passed to Utils.getHttpClient each time a task sends its request.
	 */
	private Context context;

	/**
	 * Guards the downloads list and the creation and shutdown of workPool, so queuing a task and
	 * retiring the pool cannot interleave.
	 */
	private Object lock = new Object();
	/**
	 * Tasks accepted by download and not yet finished; each task removes itself in the finally
	 * block of run, and cancelDownload searches this list by URL.
	 */
	private ArrayList<Download> downloads = new ArrayList<Download>();
	/**
	 * Listeners are iterated on the main thread when posted notifications run.
	 */
	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	/**
	 * Created lazily by getWorkPool and reset to null when the last queued task finishes.
	 */
	private ExecutorService workPool;

	public SimpleDownloadUtil(Context context) {
		this.context = context;
	}

	/**
	 * 立刻下载
	 *
	 * @param url
	 *            资源所在的url
	 * @param file
	 *            下载本地存放的文件名
	 * @param method
	 *            {@link #DOWNLOAD_METHOD_GET GET} 或 {@link #DOWNLOAD_METHOD_POST POST}
	 * @param content
	 *            请求正文
	 * @param tag
	 *            关联对象
	 * @return {@link DownloadListener#DOWNLOAD_STATUS_DOWNLOADED 下载成功} 或
	 *         {@link DownloadListener#DOWNLOAD_STATUS_FAILED 下载失败}
	 */
	public int downloadNow(String url, String file, int method, String content, Object tag) {
		// A blank url or file returns FAILED without building a task or touching the network.
		int status = DownloadListener.DOWNLOAD_STATUS_FAILED;
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(file)) {
			Download download = new Download(url, file, method, content, tag);
			download.status = DownloadListener.DOWNLOAD_STATUS_PENDING;
			// Resume point: a leftover temp file of 1500 bytes sets progress to 1500, which later
			// becomes the header "Range: bytes=1500-".
			File tmp = new File(file + DOWNLOADING_SUFFIX);
			if (tmp.exists() && tmp.isFile()) {
				download.progress = tmp.length();
			} else {
				download.progress = 0;
			}
			// Runs on the caller's thread and blocks until done, while listeners are still
			// notified through the main looper; since this task is never added to downloads,
			// cancelDownload cannot reach it.
			download.run();
			status = download.status;
		}
		return status;
	}

	/**
	 * 队列下载
	 *
	 * @param url
	 *            资源所在的url
	 * @param file
	 *            下载本地存放的文件名
	 * @param method
	 *            {@link #DOWNLOAD_METHOD_GET GET} 或 {@link #DOWNLOAD_METHOD_POST POST}
	 * @param content
	 *            请求正文
	 * @param tag
	 *            关联对象
	 * @return <tt>true</tt> 加入下载队列；<tt>false</tt> 加入下载队列失败
	 */
	public boolean download(String url, String file, int method, String content, Object tag) {
		boolean result = false;
		if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(file)) {
			synchronized (lock) {
				// 是否存在相同资源的下载请求？
				boolean exist = false;
				// Duplicates are matched by URL alone, so the same URL aimed at a different file
				// is also refused while the first is queued.
				Iterator<Download> iter = downloads.iterator();
				while (iter.hasNext()) {
					Download task = iter.next();
					if (task.url.equals(url)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					Download download = new Download(url, file, method, content, tag);
					download.status = DownloadListener.DOWNLOAD_STATUS_PENDING;
					File tmp = new File(file + DOWNLOADING_SUFFIX);
					if (tmp.exists() && tmp.isFile()) {
						download.progress = tmp.length();
					} else {
						download.progress = 0;
					}
					// The task is added before execute and both happen under lock, so its own
					// finally block finds it to remove and cannot shut the pool down between
					// getWorkPool and execute.
					downloads.add(download);
					ExecutorService pool = getWorkPool();
					pool.execute(download);
					result = true;
				} else {
					result = false;
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 取消下载
	 *
	 * @param url
	 *            资源所在的url
	 * @return <tt>true</tt> 取消成功；<tt>false</tt> 取消失败
	 */
	public boolean cancelDownload(String url) {
		boolean result = false;
		if (!TextUtils.isEmpty(url)) {
			// Only the first unfinished task with this URL is marked.
			Iterator<Download> iter = downloads.iterator();
			while (iter.hasNext()) {
				Download download = iter.next();
				// Only an unfinished task can be cancelled. Cancelling only sets a flag that run
				// reads before its request and in its loop.
				if (download.url.equals(url)
						&& download.status != DownloadListener.DOWNLOAD_STATUS_DOWNLOADED
						&& download.status != DownloadListener.DOWNLOAD_STATUS_FAILED) {
					synchronized (download) {
						download.status = DownloadListener.DOWNLOAD_STATUS_CANCELLED;
						result = true;
					}
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 获取下载工作池
	 */
	public ExecutorService getWorkPool() {
		synchronized (lock) {
			if (workPool == null) {
				// A single thread, so queued tasks run one at a time in submission order.
				workPool = Executors.newFixedThreadPool(DOWNLOAD_THREADS_COUNT);
			}
			return workPool;
		}
	}

	/**
	 * 通知下载进度发生变化
	 */
	public void notifyProgressChanged(final Download download) {
		// Values are read from the task when the posted runnable runs, so listeners may see
		// progress newer than at posting time.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onProgressChanged(download.url, download.file, download.status,
							download.progress, download.total, download.tag);
				}
			}
		});
	}

	/**
	 * 通知下载状态变化
	 */
	public void notifyStatusChange(final Download download) {
		// The status is taken when posting, so each change is reported once with its own value.
		final int status = download.status;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (DownloadListener listener : listeners) {
					listener.onStatusChange(download.url, download.file, status, download.tag);
				}
			}
		});
	}

	/**
	 * 增加下载监听器
	 */
	public void addListener(DownloadListener listener) {
		// Registering the same listener twice has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 移除下载监听器
	 */
	public void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 下载任务
	 */
	private class Download implements Runnable {
		String url;
		String file;
		int method;
		String content;
		Object tag;
		/**
		 * Holds one of the DownloadListener status constants.
		 */
		int status;
		/**
		 * Bytes already in the temp file, which are also the offset requested by the Range header.
		 */
		long progress;
		/**
		 * Expected final size, set to progress plus the response's Content-Length.
		 */
		long total;

		public Download(String url, String file, int method, String content, Object tag) {
			// Rejects any other method value before the task can be queued or run.
			if (method != DOWNLOAD_METHOD_GET && method != DOWNLOAD_METHOD_POST)
				throw new IllegalArgumentException("Method should be METHOD_GET or METHOD_POST");
			this.url = url;
			this.file = file;
			this.method = method;
			this.content = content;
			this.tag = tag;
		}

		@Override
		public void run() {
			// Status writes lock on the task, matching cancelDownload's lock. A task cancelled
			// while still queued ends as ABORTED without sending its request.
			synchronized (this) {
				status = status == DownloadListener.DOWNLOAD_STATUS_CANCELLED ? DownloadListener.DOWNLOAD_STATUS_ABORTED
						: DownloadListener.DOWNLOAD_STATUS_DOWNLOADING;
			}
			notifyStatusChange(this);

			HttpClientProxy hc = null;
			HttpResponse response = null;
			byte buffer[] = new byte[DOWNLOAD_BUFFER_SIZE];
			FileOutputStream os = null;
			BufferedInputStream bis = null;
			try {
				if (status == DownloadListener.DOWNLOAD_STATUS_ABORTED) {
					return;
				}
				// The client is obtained only after the cancellation check, so a task cancelled
				// while still queued opens no connection.
				hc = Utils.getHttpClient(context);
				HttpUriRequest request;
				if (method == DOWNLOAD_METHOD_GET) {
					request = new HttpGet(url);
				} else {
					request = new HttpPost(url);
					if (!TextUtils.isEmpty(content)) {
						// The request body is sent encoded as UTF-8.
						StringEntity stringEntity =new StringEntity(content,"utf-8");
						((HttpPost)request).setEntity(stringEntity);
					}
				}
				// With no temp file, progress is 0 and no Range header is sent, so the server
				// returns the whole body.
				if (progress > 0) {
					request.addHeader("Range", "bytes=" + progress + "-");
				}
				HttpParams params = request.getParams();
				// Both the connect timeout and the socket read timeout are 10 seconds.
				params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIME_OUT);
				params.setParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIME_OUT);
				response = hc.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				Header[] lengthHeader = response.getHeaders("Content-Length");
				// Only a 200 or 206 response carrying a Content-Length header is written; anything
				// else reports FAILED. A 206 continues the temp file, a 200 starts it anew.
				boolean resumed = statusCode == HttpStatus.SC_PARTIAL_CONTENT;
				if ((statusCode == HttpStatus.SC_OK || resumed) && lengthHeader != null && lengthHeader.length > 0) {
					if (!resumed) {
						// A 200 means the server ignored the range, so counting restarts from zero
						// and the temp file is overwritten.
						progress = 0;
					}
					// Example: progress 1500 and Content-Length 3500 on a 206 give total 5000; on
					// a 200 the total is just 3500.
					total = progress + Integer.parseInt(response.getHeaders("Content-Length")[0].getValue());
					InputStream is = response.getEntity().getContent();
					notifyProgressChanged(this);
					bis = new BufferedInputStream(is);
					// Append mode only for a 206, so resumed bytes follow those already on disk.
					os = new FileOutputStream(file + DOWNLOADING_SUFFIX, resumed);
					// The loop ends when read returns -1 at end of stream or when cancelDownload
					// changes the status to CANCELLED.
					while (status == DownloadListener.DOWNLOAD_STATUS_DOWNLOADING) {
						int len = bis.read(buffer);
						if (len > 0) {
							progress += len;
							os.write(buffer, 0, len);
							notifyProgressChanged(this);
						} else {
							break;
						}
					}
					os.flush();
					// A cancelled download keeps its partial temp file, so a later request for the
					// same file resumes from its length.
					if (status == DownloadListener.DOWNLOAD_STATUS_CANCELLED) {
						synchronized (this) {
							status = DownloadListener.DOWNLOAD_STATUS_ABORTED;
						}
						notifyStatusChange(this);
					} else {
						// The target name appears only after the loop has finished reading the
						// stream.
						new File(file + DOWNLOADING_SUFFIX).renameTo(new File(file));
						synchronized (this) {
							status = DownloadListener.DOWNLOAD_STATUS_DOWNLOADED;
						}
						notifyStatusChange(this);
					}
				} else {
					synchronized (this) {
						status = DownloadListener.DOWNLOAD_STATUS_FAILED;
					}
					notifyStatusChange(this);
				}
				hc.close();
			} catch (IOException e) {
				getLogger().warn(e.toString(), e);
				synchronized (this) {
					status = DownloadListener.DOWNLOAD_STATUS_FAILED;
				}
				notifyStatusChange(this);
			} finally {
				if (response != null) {
					try {
						// Consuming the entity releases the underlying connection even if the body
						// was not fully read.
						response.getEntity().consumeContent();
					} catch (IOException e) {
						getLogger().warn(e.toString(), e);
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						getLogger().warn(e.toString(), e);
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						getLogger().warn(e.toString(), e);
					}
				}
				// Removal runs on every exit path, including the early return for an aborted task;
				// when the list empties, the pool's thread is allowed to exit and getWorkPool
				// builds a new pool next time.
				synchronized (lock) {
					downloads.remove(this);
					if (downloads.size() == 0 && workPool != null) {
						workPool.shutdown();
						workPool = null;
					}
				}
			}
		}
	}

	/**
	 * 下载监听器
	 */
	public static interface DownloadListener {

		/** 下载失败（下载中断） */
		int DOWNLOAD_STATUS_FAILED = 2;
		/** 正在下载中 */
		int DOWNLOAD_STATUS_DOWNLOADING = 1;
		/** 等待下载 */
		int DOWNLOAD_STATUS_PENDING = 0;
		/** 下载完成 */
		int DOWNLOAD_STATUS_DOWNLOADED = 3;
		/** 主动取消下载 */
		int DOWNLOAD_STATUS_CANCELLED = 4;
		/** 取消后已中止下载 */
		int DOWNLOAD_STATUS_ABORTED = 5;

		/**
		 * 事件方法，当下载状态发生变化时回调此方法
		 *
		 * @param url
		 *            资源所在的url
		 * @param file
		 *            下载本地存放的文件名
		 * @param status
		 *            下载状态
		 * @param tag
		 *            关联对象
		 */
		void onStatusChange(String url, String file, int status, Object tag);

		/**
		 * 事件方法，当下载进度发生变化时回调此方法
		 *
		 * @param url
		 *            资源所在的url
		 * @param file
		 *            下载本地存放的文件名
		 * @param status
		 *            下载状态
		 * @param progress
		 *            当前进度
		 * @param total
		 *            总进度
		 * @param tag
		 *            关联对象
		 */
		void onProgressChanged(String url, String file, int status, long progress, long total, Object tag);
	}

	/**
	 * The logger is looked up by the class's simple name on each call.
	 */
	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}
}
