/*
 * A node in an in-memory file tree: each DtFile adds a parent link and a child list to the
 * resource fields of DtResource. addChildFile and removeChild(DtFile) update both sides of the
 * link, while removeChild(String) only drops the child from the list. Lookups by name scan the
 * list in order and act on the first match.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.PublicCloneable;

import java.util.ArrayList;

public class DtFile extends DtResource implements PublicCloneable {
    protected DtFile parentFile;
    protected ArrayList<DtFile> childfiles = new ArrayList<DtFile>(0);

    public DtFile(DtFile parentFile) {
        setParent(parentFile);
    }

    public void setParent(DtFile parentFile) {
        this.parentFile = parentFile;
    }

    public DtFile getParent() {
        return parentFile;
    }

    public ArrayList<DtFile> getChildFiles() {
        return childfiles;
    }

    public void setChildFiles(ArrayList<DtFile> childFiles) {
        this.childfiles = childFiles;
    }

    public void addChildFile(DtFile child) {
        child.setParent(this);
        childfiles.add(child);
    }

    /**
     * The removed child keeps its parent link to this node. The break right after removal stops
     * the for-each loop from running on after the list changed, which would throw
     * ConcurrentModificationException.
     */
    public void removeChild(String childName) {
        for (DtFile child : childfiles) {
            if (child.getName().equals(childName)) {
                childfiles.remove(child);
                break;
            }
        }
    }

    public void removeChild(DtFile childFile) {
        childfiles.remove(childFile);
        childFile.setParent(null);
    }

    /**
     * Returns null when no child has that name; a child with a null name throws
     * NullPointerException here.
     */
    public DtFile getChild(String childName) {
        DtFile ret = null;
        for (DtFile child : childfiles) {
            if (child.getName().equals(childName)) {
                ret = child;
                break;
            }
        }
        return ret;
    }

    // The clone is detached: no parent and an empty child list.
    @Override
    public DtFile clone() {
        DtFile retVal = null;
        try {
            retVal = (DtFile) super.clone();
            retVal.setParent(null);
            retVal.setChildFiles(new ArrayList<DtFile>(0));
        }
        catch(CloneNotSupportedException e) {
            // If cloning fails, the error is logged and null is returned.
            DTLog.e("", "", e);
        }
        return retVal;
    }
}
