/*
 * Jackson target for one reason; unknown fields in the reply are skipped.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo report reason in the server's login reply: the photo types it needs and the photos
 * already sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoReportReasonResponse {
    public String id;
    public String name;
    public String status;
    /**
     * Both lists start empty, so a reason sent without typeList or imageList can still be
     * iterated.
     */
    public List<PhotoReportReasonTypeResponse> typeList = new ArrayList<>();
    public List<PhotoReportImageListResponse> imageList = new ArrayList<>();
}
