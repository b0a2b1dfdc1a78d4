/*
 * Performs one blocking HTTP request with form parameters and parses the whole response body as a
 * JSON object.
 */
package com.zalvarex.ultrahd.section;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JSONParser {

	/** Sends the parameters by "POST" or "GET" and returns the answer; an empty object when it fails. */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			HttpUriRequest request;
			if ("POST".equals(method)) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
				request = post;
			} else {
				// Any method other than "POST", null included, becomes a GET with the parameters
				// URL-encoded after a question mark.
				request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "utf-8"));
			}
			// The status code is not inspected, so any response whose body parses as a JSON object
			// is returned.
			return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
		} catch (Exception e) {
			Log.e("JSONParser", "Error requesting " + url, e);
			// Callers cannot tell a failed request from a service that answered with an empty
			// object.
			return new JSONObject();
		}
	}
}
