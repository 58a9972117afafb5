/*
 * Orders entries by name ignoring case by lowercasing both names before comparing, so "b.txt"
 * sorts before "C.txt".
 */
package com.rallerex.dumptruck.app.root.filemanager;

import java.util.Comparator;

/** Simple comparator intended for sorting */
class FileComparator implements Comparator<IconifiedText> {
    @Override
    public int compare(IconifiedText i1, IconifiedText i2) {
        String s1 = i1.getText();
        String s2 = i2.getText();
        return s1.toLowerCase().compareTo(s2.toLowerCase());
    }
}
