/*
 * Event payload for property updates under a main resource path; the list of file changes is null
 * until setChanges is called.
 */
package com.rallerex.dumptruck.app.commons;

import java.util.List;

public class PropUpdateEventData extends PathBasedResultData {
    private List<DtFileChange> changes;

    public PropUpdateEventData(String mainResPath) {
        super(mainResPath);
    }

    public List<DtFileChange> getChanges() {
        return changes;
    }

    public void setChanges(List<DtFileChange> changes) {
        this.changes = changes;
    }
}
