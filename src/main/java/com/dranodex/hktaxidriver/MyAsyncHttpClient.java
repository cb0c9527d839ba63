/*
 * Wraps the async HTTP library. Each get or post creates a new client, puts the app tag and
 * version in front of the library's user agent, sets a 180000 ms (three minute) timeout, resolves
 * the path to a full URL, and starts the request with the caller's handler. The caller gets the
 * client back, or null if allocation ran out of memory.
 */
package com.dranodex.hktaxidriver;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.params.HttpProtocolParams;

public class MyAsyncHttpClient {
	/**
	 * Any failure while reading the default agent is swallowed, so the request still goes out with
	 * the library's own agent.
	 */
	private static void setCustomUserAgent(AsyncHttpClient client) {
        try {
            String originalUserAgent = HttpProtocolParams.getUserAgent(client.getHttpClient().getParams());
            client.setUserAgent(C.TAG + " v" + C.appVersion + " " + originalUserAgent);
        } catch (Exception e) {
        }
    }
	
	  public static AsyncHttpClient get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		  try {
			  AsyncHttpClient client = new AsyncHttpClient();
			  setCustomUserAgent(client);
			  client.setTimeout(180000);
			  
			  // params carry driver tokens, so only the URL is logged
			  Log.i("20170906", getAbsoluteUrl(url));
			  
			  client.get(getAbsoluteUrl(url), params, responseHandler);
			  return client;
		  } catch (OutOfMemoryError e) {
			  return null;
          }
	  }

	  public static AsyncHttpClient post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		  try {
			  AsyncHttpClient client = new AsyncHttpClient();
			  setCustomUserAgent(client);			  
			  client.setTimeout(180000);
			  
			  // params carry driver tokens, so only the URL is logged
			  Log.i("20170906", getAbsoluteUrl(url));
			  
			  client.post(getAbsoluteUrl(url), params, responseHandler);
			  return client;
		  } catch (OutOfMemoryError e) {
				return null;
          }
	  }

	  /**
	   * Example: "/drivership/getInfo/" does not start with http, so the first C.domainMapping
	   * entry whose path equals it (ignoring case) supplies the host. If no entry matches, or the
	   * list is null, Common.getHomeDomain() is put in front instead. Any URL that already starts
	   * with "http", in any case, is returned unchanged.
	   */
	  private static String getAbsoluteUrl(String relativeUrl) {
		  if(!relativeUrl.toLowerCase().startsWith("http") && !relativeUrl.toLowerCase().startsWith("https")) {
			  if(C.domainMapping != null)  {
					for(DomainMapping m : C.domainMapping) {
						if(m.path.equalsIgnoreCase(relativeUrl)) {
							relativeUrl =  m.domain + relativeUrl;
							return relativeUrl;
						}
					}
				}
				relativeUrl = Common.getHomeDomain() + relativeUrl;
		  }
		  return relativeUrl;
	  }
	}
