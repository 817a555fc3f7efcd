/*
 * Clients hand exceptions to onRestClientExceptionThrown; each registered listener hears either an
 * authentication failure, with its AuthenticationInfo, or a temporary one, with a message. Screens
 * pair addListener and removeListener, as StatisticsDailyOrdersBaseActivity does in setupViews and
 * onDestroy.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.model.AuthenticationInfo;

import org.springframework.core.NestedRuntimeException;

/**
 * Receives the exceptions of the REST clients (the role of AndroidAnnotations' rest-spring
 * RestErrorHandler) and tells its listeners about the errors that screens act on.
 * RestClientErrorHandler implements it, so RestClientErrorHandler.RestErrorListener is the same
 * interface as RestErrorHandler.RestErrorListener.
 */
public interface RestErrorHandler {

	void onRestClientExceptionThrown(NestedRuntimeException ex);

	void addListener(RestErrorListener listener);

	void removeListener(RestErrorListener listener);

	interface RestErrorListener {

		void onAuthenticationError(AuthenticationInfo authenticationInfo);

		void onTemporaryError(String message);
	}
}
