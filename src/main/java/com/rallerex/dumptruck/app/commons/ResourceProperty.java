/*
 * One changed field of a resource: an integer id naming the field and its new value as an untyped
 * Object.
 */
package com.rallerex.dumptruck.app.commons;

public class ResourceProperty {
    /**
     * -1 means no field is set. ResourcePropertyComparator orders properties by subtracting ids,
     * and for small values like these the difference stays within int range.
     */
    public static final int ID_UNDEFINED = -1;
    public static final int ID_NAME = 0;
    public static final int ID_RES_ID = 1;
    public static final int ID_PATH = 2;
    public static final int ID_CONTENT_TYPE = 3;
    public static final int ID_CONTENT_LENGTH = 4;
    public static final int ID_UPD_MILLIS = 5;
    public static final int ID_ETAG = 6;
    public static final int ID_IS_FAVORITE = 7;
    public static final int ID_DOWNLOAD_STATUS = 8;
    public static final int ID_DOWNLOAD_SIZE = 9;
    public static final int ID_CACHE_FILE_PATH = 10;
    public static final int ID_CACHED_FILE_LAST_MODIF = 11;
    public static final int ID_LAST_ACCESS_TIME = 12;

    /**
     * Public and mutable, so code can change the id or value directly without going through the
     * getters.
     */
    public int id = ID_UNDEFINED;
    public Object value;

    public ResourceProperty(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
