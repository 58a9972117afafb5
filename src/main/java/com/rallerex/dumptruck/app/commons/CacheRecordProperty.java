/*
 * Property ids for cache record changes: ids 0 to 6 cover the basic resource fields and ids 7 to
 * 12 cover per-file cache state.
 */
package com.rallerex.dumptruck.app.commons;

public class CacheRecordProperty extends ResourceProperty {
    /**
     * Each value equals the same-named constant in ResourceProperty, so properties built with
     * either set of constants compare and sort the same way.
     */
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

    public CacheRecordProperty(int id, Object data) {
        super(id, data);
    }
}
