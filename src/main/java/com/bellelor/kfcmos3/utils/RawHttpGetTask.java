/*
 * Performs one blocking HTTP GET and returns the body decoded as UTF-8, or null after abort, a
 * non-200 status or an IOException. abort() sets a flag that execute checks before and after
 * building the request, and it cancels the request once that request has been stored.
 */
package com.bellelor.kfcmos3.utils;

import android.content.Context;

import com.hp.smartmobile.Utils;
import com.hp.smartmobile.net.HttpClientProxy;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RawHttpGetTask
{
	private static final String TAG = "RawHttpGetTask";
	private final static String LOG_TAG = RawHttpGetTask.class.getSimpleName();

	private HttpGet httpGet_ = null;
	private boolean isAborted_ = false;
	/**
	 * In milliseconds, used for both the connect timeout and the socket-read timeout; the default
	 * is 10 seconds.
	 */
	private int timeout_ = 10000;
	private String url_ = null;

	private String name_;

	private static Logger getLogger()
	{
		return Logger.getLogger(TAG);
	}

	public RawHttpGetTask(String name, String url)
	{
		url_ = url;
		name_ = name;
	}

	public RawHttpGetTask(String name, String url, int timeout)
	{
		url_ = url;
		timeout_ = timeout;
		name_ = name;
	}

	public void setTimeout(int timeout)
	{
		timeout_ = timeout;
	}

	public String execute(Context ctx)
	{
		if (isAborted_)
			return null;

		try
		{
			HttpGet get = new HttpGet(url_);
			HttpClientProxy client = Utils.getHttpClient(ctx);

			HttpParams params = get.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout_);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout_);

			if (isAborted_)
				return null;

			// Stored before sending so abort() can cancel the request while execute is blocked on
			// it.
			httpGet_ = get;
			HttpResponse response = client.execute(httpGet_);

			// Any other status, even another 2xx, returns null; aborting drops the connection
			// instead of reading the body.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				httpGet_.abort();
				return null;
			}

			HttpEntity entity = response.getEntity();
			String s = EntityUtils.toString(entity, "UTF-8");
			entity.consumeContent();

			client.close();

			return s;
		}
		catch (IOException e)
		{
			getLogger().warn(e.toString(), e);
		}

		return null;
	}

	public void abort()
	{
		// The flag is never reset, so after one abort every later execute returns null.
		isAborted_ = true;
		if (httpGet_ != null)
		{
			httpGet_.abort();
		}
	}
	
	public String getName()
	{
		return name_;
	}
}
