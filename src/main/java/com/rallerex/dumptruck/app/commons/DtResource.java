/*
 * Serializable, cloneable base for files and folders: it holds identity, metadata and path fields,
 * and derives cache storage locations from the path. A resource counts as a folder when its
 * content type is the empty string, and that is also the default, so a new resource is a folder
 * until a content type is set.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.Serializable;

public abstract class DtResource implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    
    protected String path;
    protected String resourceID;
    protected String name;
    protected String etag;
    protected String contentType = "";
    /**
     * -1 marks an unknown length here and an unknown update time below.
     */
    protected long contentLength = -1;
    protected long updMillis = -1;

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getEtag() {
        return etag;
    }

    public boolean isFolder() {
        // A null content type is not a folder, because equals is called on the empty-string
        // literal and returns false for null.
        return "".equals(contentType);
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setUpdMillis(long updMillis) {
        this.updMillis = updMillis;
    }

    public long getUpdMillis() {
        return updMillis;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDefaultIncompleteStoragePath() {
        // Joins the incomplete-cache root with this resource's path; the completed variant below
        // does the same with the completed root.
        return Helper.jointPath(GlobalVariables.CACHE_FOLDER_INCOMPLETE, getPath());
    }

    public String getDefaultCompletedStoragePath() {
        return Helper.jointPath(GlobalVariables.CACHE_FOLDER_COMPLETE, getPath());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "path=" + path +
        ", resId=" + resourceID +
        ", contentLength=" + contentLength;
    }
}
