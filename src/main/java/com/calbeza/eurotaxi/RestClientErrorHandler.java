/*
 * Turns REST client exceptions into user messages or listener callbacks. A failure that is not an
 * HTTP status error shows the connection-error toast. For HTTP errors the response body is decoded
 * as UTF-8 and parsed as AuthenticationInfo, and the status decides what happens. The context
 * field is read but not set here; it must be assigned before any error is handled, as
 * SharedRestErrorHandler does.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import com.calbeza.eurotaxi.RestErrorHandler;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;

public class RestClientErrorHandler implements RestErrorHandler {
	public static final String TAG = RestClientErrorHandler.class.getCanonicalName();

	Context context;

	String connectionErrorMessage;
	String loginErrorMessage;
	String imeiErrorMessage;
	String firedMessage;

	/**
	 * Registered listeners, kept free of duplicates by addListener. They are called in
	 * registration order for FORBIDDEN responses with an update or temporary-unavailable code.
	 */
	private ArrayList<RestErrorListener> listeners = new ArrayList<RestErrorListener>();

	public void addListener(RestErrorListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(RestErrorListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onRestClientExceptionThrown(NestedRuntimeException ex) {
		// The messages are looked up again from resources on every call.
		Resources res = context.getResources();
		connectionErrorMessage = res.getString(R.string.error_connecting_to_server);
		imeiErrorMessage = res.getString(R.string.incorrect_imei);
		firedMessage = res.getString(R.string.driver_is_fired);

		if (!(ex instanceof HttpStatusCodeException)) {
			Logger.debug(TAG, "Received not HttpStatusCodeException ", ex);
			Toast.makeText(context.getApplicationContext(), connectionErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}

		HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) ex;
		HttpStatus status = httpStatusCodeException.getStatusCode();
		byte[] response = httpStatusCodeException.getResponseBodyAsByteArray();
		String responseString;
		try {
			responseString = new String(response, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.error(TAG, "Can't get response from httpStatusCodeException", e);
			Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		Log.i("MyError", responseString);
		ObjectMapper objectMapper = new ObjectMapper();
		// Stays null when the body is not valid AuthenticationInfo JSON; each status branch below
		// then falls back to a fixed resource message.
		AuthenticationInfo authenticationInfo = null;
		try {
			authenticationInfo = objectMapper.readValue(responseString, AuthenticationInfo.class);
		} catch (Exception e) {
			Logger.error(TAG, "Failed to convert http error message", e);
		}
		// Example: a 403 with code "UpdateApp" goes to every listener's onAuthenticationError.
		// Code "ActionTemporaryUnavailable" goes to onTemporaryError with the server message, and
		// any other code only shows its message as a toast. A 401 or 406 shows the server message
		// when the body parsed, else the IMEI or fired message. Any other status shows the
		// connection error.
		switch (status) {
			case UNAUTHORIZED:
				if (authenticationInfo != null) {
					Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, imeiErrorMessage, Toast.LENGTH_LONG).show();
				}
				break;
			case FORBIDDEN:
				if (authenticationInfo != null) {
					if ("UpdateApp".equals(authenticationInfo.code) || "OptionalUpdateApp".equals(authenticationInfo.code)) {
						for (RestErrorListener listener : listeners) {
							listener.onAuthenticationError(authenticationInfo);
						}
					} else if ("ActionTemporaryUnavailable".equals(authenticationInfo.code)) {
						for (RestErrorListener listener: listeners) {
							listener.onTemporaryError(authenticationInfo.message);
						}
					} else {
						Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
				}

				break;
			case NOT_ACCEPTABLE:
				if (authenticationInfo != null) {
					Toast.makeText(context, authenticationInfo.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, firedMessage, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				Toast.makeText(context, connectionErrorMessage, Toast.LENGTH_LONG).show();
		}
		// Reached for every HTTP status, including those handed to listeners. The non-HTTP branch
		// returns before this and logs at debug level instead.
		Logger.warn(TAG, "Error in REST client: " + ex);
	}
}
