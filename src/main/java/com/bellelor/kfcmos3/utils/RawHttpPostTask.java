/*
 * Performs one blocking HTTP POST with an optional UTF-8 string body and returns the response body
 * decoded as UTF-8, or null after abort, a non-200 status or an IOException. It follows the same
 * abort flag and stored-request steps as the GET task. It gets the client before the try so that
 * the finally block can close it on every exit.
 */
package com.bellelor.kfcmos3.utils;

import android.content.Context;

import com.hp.smartmobile.Utils;
import com.hp.smartmobile.net.HttpClientProxy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RawHttpPostTask
{
	private static final String TAG = "RawHttpPostTask";
	private final static String LOG_TAG = RawHttpPostTask.class.getSimpleName();

	private HttpPost httpPost_ = null;
	private boolean isAborted_ = false;
	/**
	 * Set through setData before execute; null sends the POST with no entity.
	 */
	private String data_ = null;
	private int timeout_ = 10000;
	private String url_ = null;
	
	private String name_;

	private static Logger getLogger()
	{
		return Logger.getLogger(TAG);
	}

	public RawHttpPostTask(String name, String url)
	{
		url_ = url;
		name_ = name;
	}

	public RawHttpPostTask(String name, String url, int timeout)
	{
		url_ = url;
		timeout_ = timeout;
		name_ = name;
	}

	public void setTimeout(int timeout)
	{
		timeout_ = timeout;
	}
	
	public void setData(String data)
	{
	    data_ = data;
	}
	public String execute(Context ctx)
	{
		if (isAborted_)
			return null;

		HttpClientProxy client = Utils.getHttpClient(ctx);
		try
		{
			HttpPost post =  new HttpPost(url_);
			if (null != data_)
			{
			    try
	            {
                    post.setEntity(new StringEntity(data_, "UTF-8"));
                }
	            catch (UnsupportedEncodingException e)
	            {
	                // If the encoding fails, the request is still sent, just without a body.
	                getLogger().warn(e.toString(), e);
	            }
			}
			
			HttpParams params = post.getParams();
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout_);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout_);

			if (isAborted_)
				return null;

			// Stored before sending so abort() can cancel the request while it is in flight.
			httpPost_ = post;
			HttpResponse response = client.execute(httpPost_);

			// Only 200 counts as success; the request is aborted rather than its body read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				httpPost_.abort();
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
		finally
		{
	        // Runs on every way out of execute, including the early null returns and exceptions
	        // other than IOException.
	        client.close();
		}

		return null;
	}

	public void abort()
	{
		// Aborting is permanent for this instance; execute returns null from then on.
		isAborted_ = true;
		if (httpPost_ != null)
		{
			httpPost_.abort();
		}
	}
	
	public String getName()
	{
		return name_;
	}
}
