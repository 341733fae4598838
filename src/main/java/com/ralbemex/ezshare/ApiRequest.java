/*
 * Sends a POST through HttpRequestManager and turns the text reply into JSON for subclass hooks.
 * send does nothing while a request is pending or the network checker reports no connection, and
 * then the callback is never called. onResponse clears the busy flag, parses the body into
 * responseObject or responseArray plus the error fields, then calls onObjectReceived or
 * onArrayReceived before the caller's Callback. A transport failure or a parse error skips both
 * hooks and only fires the callback.
 */
package com.ralbemex.ezshare;

import android.content.Context;
import android.os.Bundle;

import com.ralbemex.ezshare.beauty.BeautyFilter;
import com.ralbemex.ezshare.util.AppLog;
import com.ralbemex.ezshare.util.HttpRequestManager;
import com.ralbemex.ezshare.util.NetworkChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

	public static int lastStatus = 1003;
	public static final String FEEDBACK_URL = BeautyFilter.baseUrl+"user/feedback.json";
	
	public interface Callback {
		void onComplete();
	}
	
	private JSONObject responseObject = null;
	private JSONArray responseArray = null;
	private String errorMessage = null;
	private int errorCode = 0;
	/**
	 * Stops overlapping requests on one instance; set in send and cleared first thing in
	 * onResponse.
	 */
	private boolean isRequesting = false;

	protected Context context = null;

	public ApiRequest() {
		
	}

	/**
	 * Holds the transport error text, the server's "error" field, or the fixed format-error
	 * message, depending on the path onResponse took.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void send(final Context context, final String url, final Bundle p, final Callback callback) {
		if(!NetworkChecker.getInstance().isNetworkReady(context) || isRequesting){
			return;
		}
		
		// A null parameter bundle becomes an empty one, so the task always gets a Bundle.
		final Bundle params = p==null ? new Bundle() : p;

		isRequesting = true;
		
		this.context = context; 
		
		HttpRequestManager manager = HttpRequestManager.getInstance();
		HttpRequestManager.HttpRequestTask task = new HttpRequestManager.HttpRequestTask();
		task.setup(context, "POST", url, params);
		task.setCallback(new HttpRequestManager.ResultCallback(){

			@Override
			public void onResult(boolean isOk, String response) {
				onResponse(url, isOk, response, callback, context);
			}});
		manager.execute(task);
	}
	
	public void onArrayReceived(JSONArray response) {
		
	}

	public void onObjectReceived(JSONObject response) {
		
	}

	public void onResponse(String request, boolean isOk, String response, Callback callback, Context context) {
		AppLog.logDebug(null, "request:" + request + " response:" + response);
		isRequesting = false;
		if (!isOk) {
			errorMessage = response;
			if(callback!=null){
				callback.onComplete();
			}
		} else {
			// Nothing of the previous reply is delivered again.
			responseObject = null;
			errorMessage = null;
			try {
				// The first character picks the parser: "[1,2]" fills responseArray,
				// {"error":"x","error_code":5} gives errorMessage "x" and errorCode 5, and
				// anything else gets a synthesized error object.
				if (response.startsWith("[")) {
					responseArray = new JSONArray(response);
				} else if (response.startsWith("{")) {
					responseObject = new JSONObject(response);
					errorMessage = responseObject.optString("error", null);
					errorCode = responseObject.optInt("error_code", 0);
				} else {
					responseObject = new JSONObject();
					try {
	
						responseObject.put("error_code", "-9999");
						errorMessage = "返回数据格式异常";
	
						responseObject.put("error", errorMessage);
					} catch (JSONException e2) {
						AppLog.logException(e2);
					}
				}				
			} catch (JSONException e) {
				// A body that starts like JSON but fails to parse ends here; the callback fires
				// from finally and the early return skips both hooks.
				AppLog.logException(e);
				responseObject = new JSONObject();
				try {

					responseObject.put("error_code", "-9999");
					errorMessage = "返回数据格式异常";

					responseObject.put("error", errorMessage);
				} catch (JSONException e2) {
					AppLog.logException(e2);
				}finally{
					if(callback!=null){
						callback.onComplete();
					}
				}
				return;
			}
			
			// The synthesized error object from the non-JSON branch is non-null too, so it reaches
			// onObjectReceived.
			if(responseObject!=null){
				onObjectReceived(responseObject);
			}else{
				onArrayReceived(responseArray);
			}
			
			if(callback!=null){
				callback.onComplete();
			}
		}
	}
}
