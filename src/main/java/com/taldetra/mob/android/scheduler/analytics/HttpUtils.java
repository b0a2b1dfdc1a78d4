/*
 * Sends analytics requests with Apache HttpClient and returns the outcome as an HttpUtilsResponse.
 * The http methods collect parameters into one map, optionally adding apiKey, appId, userId, a
 * timestamp and an MD5 security code. They send the map as a form body for POST or as a query
 * string for GET, using a client from getAndroidClient. The body is read into memory only on
 * status 200, and only when the caller wants it. Failures never escape http; they end up in
 * statusMessage, and status stays 0 when no response arrived.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.util.Log;

import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class HttpUtils {
	// Shared secret mixed into the request security code
	public static final String API_SECRET = "YOUR_API_SECRET";

	protected static ThreadSafeClientConnManager androidConnectionManager;
	protected static ThreadSafeClientConnManager mozillaConnectionManager;	
	protected static DefaultHttpClient androidClient;
	protected static DefaultHttpClient mozillaClient;	
	protected static DefaultHttpClient redirectClient;

	public static String ANDROID_SCHEDULER_USER_AGENT = "Android (Scheduler/0.5.3/Milano)";
	public static String ANALYTICS_KEY = "Scheduler.Analytics.apiKey";
	public static String ANDROID_USER_AGENT = "Android";

	public static String MOZILLA_USER_AGENT = "Mozilla/5.0 (Windows; U; Windows NT 5.2; en-US; rv:1.9.1.4) Gecko/20091007 Firefox/3.5.4";
	

	public static DefaultHttpClient getAndroidClient() {
		return getClientByUserAgent(androidConnectionManager,androidClient,ANDROID_SCHEDULER_USER_AGENT);
	}
	
	
	public static DefaultHttpClient getMozillaClient() {
		return getClientByUserAgent(mozillaConnectionManager,mozillaClient,MOZILLA_USER_AGENT);		
	}
	
	
	/**
	 * Returns httpClient as is when it is non-null; otherwise builds a new DefaultHttpClient. When
	 * cm is null, a new thread-safe manager is created with at most 5 connections, a 10 s wait for
	 * a pooled connection, 10 s connect and 3 s read timeouts, and http and https on ports 80 and
	 * 443. The new manager and client are reassigned only to local parameters, so the caller's
	 * static fields are not filled in.
	 */
	private static DefaultHttpClient getClientByUserAgent(ThreadSafeClientConnManager cm, DefaultHttpClient httpClient, String userAgent) {
		DefaultHttpClient result = null;
		
		if (httpClient != null) {			
			result = httpClient;
			
		} else {
			HttpParams params = new BasicHttpParams();
			if (cm == null) {
				ConnManagerParams.setMaxTotalConnections(params, 5); 
				ConnManagerParams.setTimeout(params, 10000); // request timeout
				
				HttpConnectionParams.setSoTimeout(params, 3000);
				HttpConnectionParams.setConnectionTimeout(params, 10000); // connection timeout
				HttpConnectionParams.setTcpNoDelay(params, true);  
				// A linger of 0 makes closing the socket reset it at once instead of waiting for
				// unsent data.
				HttpConnectionParams.setLinger(params, 0);  
				HttpConnectionParams.setSocketBufferSize(params, 512);
				HttpConnectionParams.setStaleCheckingEnabled(params, false);
	
				// Set the specified user agent and register standard protocols. 
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);  
				HttpProtocolParams.setUserAgent(params, userAgent);
	
				
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
				cm = new ThreadSafeClientConnManager(params, schemeRegistry);  
			}

			// This is set in both branches, so redirects are followed whether or not a manager was
			// supplied.
			HttpClientParams.setRedirecting(params, true); 		
			result = new DefaultHttpClient(cm , params);			
		}				
		
		return result;
	}
	
	/**
	 * Passes a null appId, so no auth parameters are added, and runAndForget is false, so a 200
	 * body is read.
	 */
	public static HttpUtilsResponse http(Context context, String urlStr, boolean usePOST, Object ... objects) {
		return http(context, null,null,usePOST, false, urlStr, objects);
	}
	
	/**
	 * objects holds alternating names and values. runAndForget skips reading the body even on
	 * status 200.
	 */
	public static HttpUtilsResponse http(Context context, final String appId, final String userId, boolean usePOST, boolean runAndForget, String urlStr
			, Object ... objects) {
		HttpUtilsResponse resultObj = new HttpUtilsResponse(); 
		
		InputStream in = null;
		HttpEntity entity = null;

		FastByteArrayOutputStream dataStream;
		String dbgMethod = "GET";
		int readed = 0;
		byte[] buffer = new byte[1024 / 2];
		
		long start = System.currentTimeMillis();

	try{
		final DefaultHttpClient client = getAndroidClient();

		dataStream = new FastByteArrayOutputStream();

		final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		final StringBuilder dbg = new StringBuilder(urlStr); dbg.append("?"); //Only for debug

		final HashMap<String, String> mparams = new HashMap<String, String>(); 
		// Auth parameters are added only when appId is given. securityCode hashes appId, userId,
		// API_SECRET and the same ts that is sent. If userId is null, the text "null" goes into
		// the hash, while the userId entry itself is dropped by the null check in the loop below.
		if (appId != null){								
			
			mparams.put("apiKey", MetaDataUtils.getString(context, ANALYTICS_KEY, ""));
			
			mparams.put("appId", appId); 
			mparams.put("userId", userId);			
			long ts = System.currentTimeMillis();
			mparams.put("securityCode", MD5.encode(appId + userId + API_SECRET + ts));
			mparams.put("ts",String.valueOf(ts));

		}		
		
		// Even indexes are names and odd indexes are values, and a pair is taken when its value
		// index is reached, so a trailing unpaired name is ignored. Example:
		// ("page","home","n",null) puts page=home and skips n. A caller name equal to an auth key
		// overwrites that entry because both share mparams.
		if (objects != null){
			for(int idx=0;idx<objects.length;idx++){				
				if ((idx % 2) > 0){
					//if the value is null we skip the parameter
					Object value = objects[idx];					
					if (value != null){
						mparams.put(objects[idx-1].toString(), value.toString());
					}
				}
			}
		}

		// HashMap iteration order decides the parameter order in the request. dbg is used only for
		// the POST log line.
		for (final String key : mparams.keySet()) {
			final String val = mparams.get(key);
			if (val != null){
				dbg.append(key).append("=").append(URLEncoder.encode(val)).append("&");

				nvps.add(new NameValuePair() {
					public String getValue() {
						return val;
					}

					public String getName() {
						return key;
					}
				});
			}
		}
		
		HttpUriRequest req;

		if(usePOST){
			HttpPost reqPost = new HttpPost(urlStr);
			UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(nvps,"utf-8");

			reqPost.setEntity(uefe);
			req = reqPost;

			dbgMethod = "POST";
			Log.d("taldetra-analytics", "POST "+dbg);
		} else{

			StringBuilder urlStrParam = new StringBuilder(urlStr); 
			// Uses '&' when urlStr already has a query and '?' otherwise, e.g. "/t?a=1" with b=2
			// gives "/t?a=1&b=2".
			if (nvps != null && nvps.size() > 0) {
				String paramsStr = URLEncodedUtils.format(nvps, "utf-8");
				if (urlStr.indexOf("?") < 0)
					paramsStr = "?" + paramsStr;
				else
					paramsStr = "&" + paramsStr;
				urlStrParam.append(paramsStr);
			}

			Log.d("taldetra-analytics", "GET "+urlStrParam);
			req = new HttpGet(urlStrParam.toString());
		}
		req.setHeader("Accept", "*/*");
		HttpResponse response = client.execute(req);
		entity = response.getEntity();

		//Fetch response
		int httpStatusCode = response.getStatusLine().getStatusCode();
		resultObj.status = httpStatusCode;

		// The body is copied in 512-byte chunks. When the status is not 200, or runAndForget is
		// set, response stays null, so getStringResponse on the result throws.
		if(httpStatusCode == 200 && (runAndForget == false)){

			in = entity.getContent();
			while ((readed = in.read(buffer)) > 0) {
				dataStream.write(buffer, 0, readed);
			}
			dataStream.flush();
			resultObj.response = dataStream.toByteArray();			
			dataStream.close();
			in.close();
			in = null;

			Log.d("taldetra-analytics", "fetched " + dbgMethod + " [" + urlStr
					+ "]: download[" + resultObj.getLength() + "] from["
					+ entity.getContentLength() + "] in "
					+ (System.currentTimeMillis() - start) + "ms");
		} 
	} catch(SocketTimeoutException se){
		// Network and other failures are reported only through statusMessage; status keeps the
		// HTTP code if one arrived before the failure, and 0 otherwise.
		resultObj.statusMessage = "Network timeout:"  + se.getMessage();						
	} catch(SocketException se){
		resultObj.statusMessage = "Network timeout:"  + se.getMessage();						
	} catch(IOException se){
		resultObj.statusMessage = "Connection error:"  + se.getMessage();
		Log.w("taldetra", "Error executing " + urlStr,se);
	} catch(Exception e){
		resultObj.statusMessage = "Error, please retry later: " + e.getMessage();
		Log.e("taldetra", "Error executing API " + urlStr);
	} finally {
		//Cleaning
		if(entity != null){
			// The stream is still open here only if an exception interrupted the read loop. Errors
			// during cleanup are swallowed so they cannot replace the result being returned.
			try{
				if(in != null){
					in.close();
				}
				entity.consumeContent(); // releases the connection when the body was not read
			}catch(Exception e){
			}				
		}			
	}

		return resultObj;
	}
	
	
	/**
	 * Lowercase hex MD5 helper used to build securityCode.
	 */
	public static class MD5 {
		/**
		 * @param digested
		 *            The byte array to encode.
		 * @return The lowercase hex string representing the byte array.
		 */
		public static String asHex(byte[] digested) {
			StringBuilder resultb = new StringBuilder();
			// Negative bytes are shifted into 0..255 and single digits are padded: -1 becomes 255,
			// giving "ff"; 10 gives "a", padded to "0a".
			for (byte element : digested) {
				int decValue;
				if (element < 0) {
					decValue = element + 256;
				} else {
					decValue = element;
				}
				String hexVal = Integer.toHexString(decValue);
				if (hexVal.length() == 1)
					hexVal = "0" + hexVal;
				resultb.append(hexVal);
			}
			return resultb.toString();
		}

		/**
		 * Returns null for null input or when no MD5 provider exists. getBytes uses the platform
		 * default charset, so non-ASCII input hashes according to that charset.
		 */
		public static String encode(String str) {
			String resultStr = null;
			if (str != null) {
				try {
					byte[] buf = str.getBytes();

					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(buf);
					byte[] digest = md.digest();
					resultStr = asHex(digest);
				} catch (NoSuchAlgorithmException e) {
					// Should never happen
				}
			}

			return resultStr;
		}

	}

	/**
	 * response is non-null only after a successful 200 read. status is the HTTP code, or 0 when no
	 * response was received.
	 */
	public static class HttpUtilsResponse {
		public byte[] response = null;
		public int status = 0;
		String statusMessage;

		/**
		 * Decodes with the default charset. When there is no body, it throws with the status and
		 * message so the caller can see why.
		 */
		public String getStringResponse() throws Exception{
			if(response != null){
				return new String(response);
			}else{
				throw new Exception("Empty response. Status [" + status + "] Message [" + statusMessage + "]");
			}
		}	

		public JSONObject getJSONObjectResponse() throws Exception{
			return new JSONObject(getStringResponse());
		}		

		public int getLength() {
			return response == null ? 0 : response.length;
		}
	}
}
