/*
 * Orders files by name, ignoring case by comparing lowercased copies; folders and files are not
 * separated.
 */
package com.rallerex.dumptruck.app.commons;

import java.util.Comparator;

public class DtFileComparator implements Comparator<DtFile> {
    public DtFileComparator() {
    }

    @Override
    public int compare(DtFile object1, DtFile object2) {
        return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
    }
}
