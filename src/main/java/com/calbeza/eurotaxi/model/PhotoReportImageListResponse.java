/*
 * Jackson fills the public fields from server JSON; accepted stays false and the strings null when
 * a field is absent.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A photo already on the server for a photo type (id is the photo type's id), with the reviewer's
 * verdict and comment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoReportImageListResponse {
    public String id;
    public String comment;
    public boolean accepted;
    public String remotePath;
}
