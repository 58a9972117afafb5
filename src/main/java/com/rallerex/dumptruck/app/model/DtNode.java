/*
 * Tree node for a resource hierarchy, holding its parent and an ordered list of children, with
 * lookup by name or by slash-separated path. addChild and removeChild(DtNode) keep parent links in
 * step with the list; removeChild(String) and setChildNodes leave them alone.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.DtResource;

import java.util.ArrayList;
import java.util.Iterator;

public class DtNode extends DtResource {
    private ArrayList<DtNode> childNodes;
    private DtNode parent;

    public DtNode(DtNode parent) {
        this.childNodes = new ArrayList<DtNode>(0);
        this.parent = parent;
    }

    public void setParent(DtNode newParent) {
        this.parent = newParent;
    }

    public DtNode getParent() {
        return this.parent;
    }

    /**
     * Returns the live list; edits made through it skip the parent bookkeeping.
     */
    public ArrayList<DtNode> getChildNodes() {
        return this.childNodes;
    }

    public void setChildNodes(ArrayList<DtNode> childs) {
        this.childNodes = childs;
    }

    public void addChild(DtNode child) {
        child.setParent(this);
        this.childNodes.add(child);
    }

    /**
     * Removes only the first child with that name; duplicate names are never checked on add.
     */
    public void removeChild(String name) {
        Iterator<DtNode> iterator = this.childNodes.iterator();
        while (iterator.hasNext()) {
            DtNode child = iterator.next();
            if (child.getName().equals(name)) {
                iterator.remove();
                break;
            }
        }
    }

    public void removeChild(DtNode dtNode) {
        this.childNodes.remove(dtNode);
        dtNode.setParent(null);
    }

    public DtNode getChild(String name) {
        Iterator<DtNode> iterator = this.childNodes.iterator();
        while (iterator.hasNext()) {
            DtNode child = iterator.next();
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Descends one path segment per level: an empty or "/" path yields this node, a leading slash
     * is skipped, and a miss yields null. For "/a/b", the parts are "", "a" and "b"; child a
     * matches at offset 1, and the search continues in it with "/b", which returns b.
     */
    public DtNode findChildOrSelf(String relativePath) {
        if (relativePath.equals("") || relativePath.equals("/")) {
            return this;
        } else {
            String[] parts = relativePath.split("/");
            int offset = 0;
            if (parts.length > 1 && parts[0].equals("")) {
                offset = 1;
            }
            Iterator<DtNode> iterator = this.childNodes.iterator();
            while (iterator.hasNext()) {
                DtNode child = iterator.next();
                if (parts[offset].equals(child.getName())) {
                    if (offset != parts.length - 1) {
                        String margin = parts[offset];
                        int marginInd = relativePath.indexOf(margin);
                        String remainingPath = relativePath.substring(marginInd + margin.length(),
                                relativePath.length());
                        DtNode res = child.findChildOrSelf(remainingPath);
                        return res;
                    } else {
                        return child;
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected DtNode clone() throws CloneNotSupportedException {
        // The list is rebuilt, not shared: each child is cloned recursively and re-parented to the
        // copy, while the top copy's parent stays as super.clone left it.
        DtNode clonedNode = (DtNode) super.clone();
        clonedNode.childNodes = new ArrayList<DtNode>();
        for (DtNode child : this.childNodes) {
            DtNode clonedChild = child.clone();
            clonedChild.setParent(clonedNode);
            clonedNode.childNodes.add(clonedChild);
        }
        return clonedNode;
    }
}
