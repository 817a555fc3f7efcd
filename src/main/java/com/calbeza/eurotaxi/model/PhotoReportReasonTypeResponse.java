/*
 * Two-string Jackson target; unknown fields in the server's JSON are ignored.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A photo type of a photo report reason, as the server sends it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoReportReasonTypeResponse {
    public String id;
    public String name;
}
