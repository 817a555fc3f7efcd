/*
 * Holds where the server is, the session token and one shared RestTemplate, and routes every REST
 * call through call, which adds the token header and turns failures into null. connectTo or
 * connect must set the host before any call can reach the server. setAuthToken or restoreSession
 * supply the token that the interceptor adds, and disconnect clears session but not authToken.
 * Server announcements arrive through the notify methods, which snapshot the listeners and post
 * each callback to the UI thread.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.SharedRestErrorHandler;
import com.calbeza.eurotaxi.connector.rest.AuthClient;
import com.calbeza.eurotaxi.connector.rest.DriverApiClient;
import com.calbeza.eurotaxi.connector.rest.GeocoderClient;
import com.calbeza.eurotaxi.connector.rest.OrdersClient;
import com.calbeza.eurotaxi.connector.rest.PhotoReportClient;
import com.calbeza.eurotaxi.connector.rest.StatisticsClient;

import org.androidannotations.api.UiThreadExecutor;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The driver's session with the server and the REST clients that work in it. BookingServiceFactory
 * is the app's single instance and fills the clients. REST calls block: they are made from
 * background threads, and a null reply means the call failed.
 */
public class ServerConnector {

    /**
     * System properties that point the app at another server than the one the login screen names
     * (a test's or the README's stand-in on this machine); without them the app's own host and
     * ports are used. The UDP port is read by the order channel.
     */
    public static final String HOST_PROPERTY = "eurotaxi.server.host";
    public static final String PORT_PROPERTY = "eurotaxi.server.port";
    public static final String UDP_PORT_PROPERTY = "eurotaxi.server.udpPort";
    /**
     * The request header that carries the session's token.
     */
    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    /**
     * Used for the stored server, the stored token and the error handler, so it must be set before
     * those paths run.
     */
    Context context;

    public DriverApiClient api;
    public AuthClient authClient;
    public StatisticsClient statisticsClient;
    public PhotoReportClient photoReportClient;
    public GeocoderClient geocoder;
    public OrdersClient orders;
    /**
     * The open connection of the session.
     */
    public ServerConnection connection;
    /**
     * The current session, or null when there is none (not logged in or connection lost).
     */
    public String session;

    String login;
    String authToken;
    boolean loginRequested;
    /**
     * True from setLoggingIn(true) until the next notifyLoggedIn or disconnect; it decides
     * needToStartService.
     */
    boolean loggingIn;
    String host;
    int port;
    /**
     * Built lazily by restTemplate() and then reused for every call.
     */
    private RestTemplate restTemplate;

    /**
     * Holds each listener at most once, in the order it was added.
     */
    private final ArrayList<ServerConnectorListener> listeners = new ArrayList<>();

    /**
     * Events of the driver's session that the server announces.
     */
    public interface ServerConnectorListener {
        /**
         * The session is established; needToStartService asks to start the background service.
         */
        void onLoggedIn(boolean needToStartService);

        /**
         * The driver was dismissed by the dispatcher.
         */
        void onSackDriver(String reason);

        /**
         * The device id bound to the driver was cleared on the server.
         */
        void onClearImei(String imei);
    }

    public void addListener(ServerConnectorListener listener) {
        // Duplicate listeners are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ServerConnectorListener listener) {
        listeners.remove(listener);
    }

    /**
     * The driver's call sign for the session.
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * The token the server returned at login; requests of the session carry it.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // session mirrors the token, so setting a token opens the session and a null token ends
        // it.
        session = authToken;
    }

    public void setLoginRequested(boolean loginRequested) {
        this.loginRequested = loginRequested;
    }

    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    /**
     * Points the session at a server; the system properties win over the given host and port. The
     * server is remembered, so a session restored after the process restarts finds it again.
     */
    public void connectTo(String host, int port) {
        // For example, with the host property unset and the port property set to 8080,
        // connectTo("srv", 443) gives host srv and port 8080.
        this.host = System.getProperty(HOST_PROPERTY, host);
        // Integer.getInteger gives the passed port when the property is unset or not a valid
        // integer.
        this.port = Integer.getInteger(PORT_PROPERTY, port);
        // A null host still replaces the fields but leaves the stored server untouched.
        if (this.host != null) {
            preferences().edit().putString("host", this.host).putInt("port", this.port).apply();
        }
    }

    /**
     * Connects to the server last pointed at (also one remembered from before a restart).
     */
    public void connect() {
        // Only runs when no server is known yet, so a host that is already set is kept even if the
        // stored one differs. With nothing stored this amounts to connectTo(null, 443), which
        // leaves host null, so getBaseUrl and call still find no server.
        if (host == null) {
            SharedPreferences preferences = preferences();
            connectTo(preferences.getString("host", null), preferences.getInt("port", 443));
        }
    }

    /**
     * Ends the session. The server stays known and the token stays stored, so the next login or a
     * restore starts from there.
     */
    public void disconnect() {
        session = null;
        // Clearing loggingIn means a confirmation arriving after this doesn't ask to start the
        // service.
        loggingIn = false;
    }

    /**
     * Resumes the stored session after the service restarts: the token the server gave at the last
     * login (AppState.authToken) is the session again.
     */
    public void restoreSession() {
        connect();
        // Replaces authToken directly, so the interceptor sends the stored token from the next
        // request on.
        authToken = new AppState(context).authToken().get();
        session = authToken;
    }

    /**
     * The server's base URL, to which remote photo paths are relative; null when not known.
     */
    public String getBaseUrl() {
        if (host == null) {
            return null;
        }
        return (port == 443 ? "https://" : "http://") + host + ":" + port;
    }

    /**
     * Makes one REST call of the session: path is relative to getBaseUrl and may hold {} variables;
     * body is the request's JSON body (or a whole HttpEntity, e.g. a multipart one). The request
     * carries the session's token. A failed call goes to the shared REST error handler and gives
     * null.
     */
    public <T> T call(HttpMethod method, String path, Object body, Class<T> type, Object... variables) {
        try {
            String baseUrl = getBaseUrl();
            if (baseUrl == null) {
                // Thrown as a Spring exception so that a missing server takes the same
                // error-handler path and null result as a network failure.
                throw new ResourceAccessException("No server to connect to");
            }
            // An HttpEntity is passed through as is, so its own headers, such as a multipart
            // content type, are kept; any other body is wrapped in an entity without headers.
            HttpEntity<?> entity = body instanceof HttpEntity ? (HttpEntity<?>) body : new HttpEntity<Object>(body);
            // variables fill the {} placeholders in order; the reply body is converted to type,
            // and an empty body also gives null.
            return restTemplate().exchange(baseUrl + path, method, entity, type, variables).getBody();
        } catch (NestedRuntimeException e) {
            SharedRestErrorHandler.getInstance(context).onRestClientExceptionThrown(e);
            return null;
        }
    }

    /**
     * synchronized so that concurrent first calls build only one template.
     */
    private synchronized RestTemplate restTemplate() {
        if (restTemplate == null) {
            // false leaves out the default converters, so only the two set next are registered,
            // with JSON first.
            RestTemplate template = new RestTemplate(false, new BufferedRequestFactory());
            template.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(
                    new MappingJackson2HttpMessageConverter(), new FormHttpMessageConverter()));
            template.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList((request, requestBody, execution) -> {
                // The token is read at each request, so a new token applies without rebuilding the
                // template; with no token the header is left off.
                String token = authToken;
                if (token != null) {
                    request.getHeaders().set(AUTH_TOKEN_HEADER, token);
                }
                return execution.execute(request, requestBody);
            }));
            restTemplate = template;
        }
        return restTemplate;
    }

    private SharedPreferences preferences() {
        // A private preference file holding the last host and port, which connect reads back.
        return context.getSharedPreferences("ServerConnector", Context.MODE_PRIVATE);
    }

    // What the server announces about the session. The order channel (ConnectionManager) carries
    // these messages and hands them over here; the listeners hear them on the UI thread.

    /**
     * The server confirmed the session. A login made on the login screen (setLoggingIn) asks the
     * listeners to start the background service; a restored session runs in it already.
     */
    public void notifyLoggedIn() {
        // Read and cleared before posting, so only the first confirmation after a screen login
        // asks to start the service; the lambdas capture this copy, not the field.
        final boolean needToStartService = loggingIn;
        loggingIn = false;
        for (final ServerConnectorListener listener : listenersCopy()) {
            // Each listener gets its own UI-thread task with no delay, in list order.
            UiThreadExecutor.runTask("", () -> listener.onLoggedIn(needToStartService), 0L);
        }
    }

    /**
     * The dispatcher dismissed the driver.
     */
    public void notifySackDriver(final String reason) {
        for (final ServerConnectorListener listener : listenersCopy()) {
            UiThreadExecutor.runTask("", () -> listener.onSackDriver(reason), 0L);
        }
    }

    /**
     * The device bound to the driver was cleared on the server.
     */
    public void notifyClearImei(final String imei) {
        for (final ServerConnectorListener listener : listenersCopy()) {
            UiThreadExecutor.runTask("", () -> listener.onClearImei(imei), 0L);
        }
    }

    private List<ServerConnectorListener> listenersCopy() {
        // A snapshot, so listeners added or removed while the loop posts don't affect it.
        return new ArrayList<>(listeners);
    }
}
