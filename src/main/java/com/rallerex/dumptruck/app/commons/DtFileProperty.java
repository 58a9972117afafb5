/*
 * Property ids for file changes: the undefined id -1 and the basic resource fields 0 to 6, with
 * the same values as in ResourceProperty.
 */
package com.rallerex.dumptruck.app.commons;

public class DtFileProperty extends ResourceProperty {
    public static final int ID_UNDEFINED = -1;
    public static final int ID_NAME = 0;
    public static final int ID_RES_ID = 1;
    public static final int ID_PATH = 2;
    public static final int ID_CONTENT_TYPE = 3;
    public static final int ID_CONTENT_LENGTH = 4;
    public static final int ID_UPD_MILLIS = 5;
    public static final int ID_ETAG = 6;

    public DtFileProperty(int id, Object data) {
        super(id, data);
    }
}
