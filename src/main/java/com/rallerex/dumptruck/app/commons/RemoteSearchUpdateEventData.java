/*
 * Event payload that pairs a search pattern, passed to PatternBasedEventData, with a list of file
 * changes that stays null until set.
 */
package com.rallerex.dumptruck.app.commons;

import java.util.List;

public class RemoteSearchUpdateEventData extends PatternBasedEventData {
    private List<DtFileChange> mFileChanges;

    public RemoteSearchUpdateEventData(String pattern) {
        super(pattern);
    }

    public void setChanges(List<DtFileChange> fileChanges) {
        mFileChanges = fileChanges;
    }

    public List<DtFileChange> getChanges() {
        return mFileChanges;
    }
}
