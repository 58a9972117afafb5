/*
 * Resource property identified by an integer; the constants name ids 0 to 6, and the constructor
 * passes the id and an untyped value to the superclass.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.ResourceProperty;

public class DtNodeProperty extends ResourceProperty {
    public static final int ID_NAME = 0;
    public static final int ID_RES_ID = 1;
    public static final int ID_PATH = 2;
    public static final int ID_CONTENT_TYPE = 3;
    public static final int ID_CONTENT_LENGTH = 4;
    public static final int ID_UPD_MILLIS = 5;
    public static final int ID_ETAG = 6;

    public DtNodeProperty(int id, Object value) {
        super(id, value);
    }
}
