/*
 * Event payload that carries an operation id and the list of outdated files for that operation.
 */
package com.rallerex.dumptruck.app.commons;

import java.util.List;

public class ContentNeededEventData {
    private int opId;
    private List<DtFile> outdatedFiles;

    public ContentNeededEventData(int opId) {
        this.opId = opId;
    }

    /**
     * The list stays null until this is called, because the constructor does not create one.
     */
    public void setOutdatedFiles(List<DtFile> outdatedFiles) {
        this.outdatedFiles = outdatedFiles;
    }

    public List<DtFile> getOutdatedFiles() {
        return outdatedFiles;
    }

    public int getOpId() {
        return opId;
    }
}
