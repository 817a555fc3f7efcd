/*
 * Builds a multipart request from a map of photo files and posts it through ServerConnector.call
 * to the report endpoint of the given reason id.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;

import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import java.util.Map;

/**
 * REST upload of a photo report (ServerConnector.photoReportClient): one multipart part per photo,
 * keyed by photo type id. null means the upload failed.
 */
public class PhotoReportClient {

    private final ServerConnector connector;

    public PhotoReportClient(ServerConnector connector) {
        this.connector = connector;
    }

    public DummyResponse uploadPhotoReport(String reasonId, Map<String, FileSystemResource> files) {
        // LinkedMultiValueMap keeps the order of the map's entries; each entry becomes one part,
        // so an empty map sends a request with no parts.
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        for (Map.Entry<String, FileSystemResource> file : files.entrySet()) {
            parts.add(file.getKey(), file.getValue());
        }
        HttpHeaders headers = new HttpHeaders();
        // The multipart content type makes the body go out as form parts rather than being
        // serialized as JSON.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return connector.call(HttpMethod.POST, "/api/photoReports/{reasonId}",
                new HttpEntity<MultiValueMap<String, Object>>(parts, headers), DummyResponse.class, reasonId);
    }
}
