/*
 * A resource change whose property list holds DtFileProperty entries; it adds only typed
 * constructors.
 */
package com.rallerex.dumptruck.app.commons;

public class DtFileChange extends DtResourceChange<DtFileProperty> {
    public DtFileChange(Type type, String resPath) {
        super(type, resPath);
    }
    
    public DtFileChange(Type type, String resPath, Object resData) {
        super(type, resPath, resData);
    }
}
