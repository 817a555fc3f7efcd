/*
 * Mutable holder with getters and setters only; every field starts null or false until a setter
 * fills it, and nothing is validated.
 */
package com.calbeza.eurotaxi.model;

import java.util.Date;

/**
 * One photo a report reason needs: its local file once taken, or the photo already on the server
 * with the reviewer's comment.
 */
public class PhotoType {
    private String id;
    private String name;
    private String localPath;
    private String remotePath;
    private String comment;
    private boolean accepted;
    private Date lastUpdateDate;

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

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Returns the stored Date object itself, not a copy.
     */
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * Keeps the caller's Date object as is; changing that object later also changes this value.
     */
    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
