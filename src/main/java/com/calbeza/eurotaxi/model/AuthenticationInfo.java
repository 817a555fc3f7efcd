/*
 * Jackson maps the reply onto the public fields and ignores any others, so extra fields from the
 * server do not break parsing.
 */
package com.calbeza.eurotaxi.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's login reply, also the body of its error replies: the session token, or a code
 * ("photoRequest", "UpdateApp", "OptionalUpdateApp", "ActionTemporaryUnavailable") with a message,
 * the app update url or the photo report reasons.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationInfo {
    public String authToken;
    public String code;
    public String message;
    public String url;
    /**
     * Starts empty, so a reply without reasonList leaves an empty list rather than null.
     */
    public List<PhotoReportReasonResponse> reasonList = new ArrayList<>();

    /**
     * "UpdateApp" demands the update; "OptionalUpdateApp" lets the driver go on without it.
     */
    @JsonIgnore
    public boolean isUpdateMandatory() {
        // Any other code, null included, gives false.
        return "UpdateApp".equals(code);
    }
}
