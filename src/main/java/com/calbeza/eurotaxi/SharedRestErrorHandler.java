/*
 * Process-wide RestClientErrorHandler that holds the application context and reposts every error
 * to the UI thread before the base class handles it. getInstance creates the single instance on
 * its first call. It also fills in the messages and the context field that the base class reads.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.taxiLimon.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.springframework.core.NestedRuntimeException;

public final class SharedRestErrorHandler
		extends RestClientErrorHandler
{
	private static SharedRestErrorHandler instance = null;

	private Context appContext;

	private SharedRestErrorHandler(Context context)
	{
		this.appContext = context;
	}

	public static SharedRestErrorHandler getInstance(Context context)
	{
		if (instance == null) {
			// No notifier is current while the handler is built; the previous one is restored
			// afterwards.
			OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
			// The application context is kept instead of the caller's, so later calls with other
			// contexts reuse this one.
			instance = new SharedRestErrorHandler(context.getApplicationContext());
			instance.initResources();
			OnViewChangedNotifier.replaceNotifier(previousScope);
		}
		return instance;
	}

	private void initResources()
	{
		Resources res = appContext.getResources();
		connectionErrorMessage = res.getString(R.string.error_connecting_to_server);
		loginErrorMessage = res.getString(R.string.incorrect_login);
		imeiErrorMessage = res.getString(R.string.incorrect_imei);
		firedMessage = res.getString(R.string.driver_is_fired);
		context = appContext;
	}

	@Override
	public void onRestClientExceptionThrown(final NestedRuntimeException ex)
	{
		// handle the error on the UI thread
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run()
			{
				SharedRestErrorHandler.super.onRestClientExceptionThrown(ex);
			}
		}, 0L);
	}
}
