/*
 * Supplies Spring's HTTP client framework with requests over HttpURLConnection: createRequest
 * opens and prepares the connection, the returned request collects the body in memory, and
 * executeInternal copies the headers, writes the body in one call, connects and wraps the
 * connection in Response. Response reads status and headers from the connection, prefers the error
 * stream for the body, and disconnects on close.
 */
package com.calbeza.eurotaxi.connector;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.AbstractClientHttpRequest;
import org.springframework.http.client.AbstractClientHttpResponse;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * ServerConnector's HTTP requests: HttpURLConnection as in SimpleClientHttpRequestFactory, but the
 * body is handed over whole instead of in a streaming mode. In a streaming mode the JVM's
 * HttpURLConnection drops the body of a 401 reply, which carries the server's message.
 */
class BufferedRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    public ClientHttpRequest createRequest(final URI uri, final HttpMethod method) throws IOException {
        // No proxy is passed, so the URL's default connection is opened.
        final HttpURLConnection connection = openConnection(uri.toURL(), null);
        // Applies the settings of SimpleClientHttpRequestFactory, among them the HTTP method and
        // doOutput, which executeInternal checks before writing.
        prepareConnection(connection, method.name());
        return new AbstractClientHttpRequest() {
            // Grows to the whole body before anything is sent; no fixed length or chunk size is
            // set on the connection.
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            protected OutputStream getBodyInternal(HttpHeaders headers) {
                return body;
            }

            @Override
            protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for (String value : header.getValue()) {
                        // addRequestProperty, not set, so a header with several values is sent
                        // once per value.
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
                // getOutputStream is only legal once doOutput is on; a request without a body
                // writes nothing.
                if (connection.getDoOutput()) {
                    connection.getOutputStream().write(body.toByteArray());
                }
                // Does nothing if writing the body already connected; otherwise the connection
                // opens here.
                connection.connect();
                return new Response(connection);
            }

            @Override
            public HttpMethod getMethod() {
                return method;
            }

            @Override
            public URI getURI() {
                return uri;
            }
        };
    }

    private static class Response extends AbstractClientHttpResponse {
        private final HttpURLConnection connection;

        Response(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public int getRawStatusCode() throws IOException {
            // Blocks until the status line arrives; it is the first read of the reply.
            return connection.getResponseCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return connection.getResponseMessage();
        }

        @Override
        public HttpHeaders getHeaders() {
            HttpHeaders headers = new HttpHeaders();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null name.
                if (header.getKey() != null) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
            return headers;
        }

        @Override
        protected InputStream getBodyInternal() throws IOException {
            // For an error status with a body the error stream has it; otherwise the normal stream
            // is read.
            InputStream error = connection.getErrorStream();
            return error != null ? error : connection.getInputStream();
        }

        @Override
        protected void closeInternal() {
            connection.disconnect();
        }
    }
}
