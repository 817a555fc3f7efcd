/*
 * Mutable holder for one report reason built on the device, grouping the PhotoType entries it
 * needs.
 */
package com.calbeza.eurotaxi.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A reason the server asks a photo report for, with the photo types it needs.
 */
public class ReportReason {
    private String id;
    private String name;
    private String status;
    private Date lastUpdateDate;
    /**
     * Final and created with the object, so the list is never null and is never replaced.
     */
    private final List<PhotoType> photoTypeList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * Returns the live list, not a copy; adding to it changes this reason.
     */
    public List<PhotoType> getPhotoTypeList() {
        return photoTypeList;
    }
}
