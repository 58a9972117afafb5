package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.DtResourceChange;
import com.rallerex.dumptruck.app.model.cache.DtDb;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree class acts as a wrapper to model tree data model. 
 * It provides methods used by the application to manipulate, update 
 * or retrieve hierarchical representation of {@link DtNode}.
 * <p>
 * To provide thread safe operations, clients wishing to arbitrate should
 * acquire a lock through {@link Tree#getLock}.
 * </p>
 */
public class Tree {

    /**
     * This is used to enforce that only one thread is allowed to access
     * data (which is stored in a static bucket) in the caller holds 
     * a lock to this object.
     */
    private static Object lock = new Object();

    /**
     * This function is used by clients to get a lock on Tree.
     * <p>Usage: 
     * <blockquote><pre>
     * ...
     * Object requestingLock = Tree.getLock();
     * synchronized(requestingLock) { 
     *    // call Tree functions
     * }
     * ... 
     * </pre></blockquote>
     * @return locked object
     */
    public static Object getLock() {
        return lock;
    }

    /**
     * Updates node whose path is identified by <code>parentPath</code>. 
     * <p>
     * These updates include adding newly detected nodes to the internal 
     * tree datastructure as well as node property updates
     * To keep tree in a consistent state, it is important caller ensure 
     * <code>parentNode</code>'s path match <code>parentPath</code> and 
     * <code>parentNode</code>'s children-nodes match <code>childNodes</code>.
     * </p>
     *
     * @param parentPath path of the node corresponding to <code>parentNode</code>
     * @param parentNode new parent-node state of <code>parentPath</code>
     * @param childNodes list of new children-nodes under parent-node
     * @return A list of objects holding information pertaining to what portions 
     *         of the tree were updated.
     */
    public static List<DtNodeChange> update(String parentPath, DtNode parentNode,
                                            List<DtNode> childNodes) {
        // This is the same static object handed out by getLock, so callers already holding it
        // re-enter here, and two updates never interleave on the cached listings.
        synchronized (lock) {
            List<DtNodeChange> changes = new ArrayList<DtNodeChange>();
            DtNodeChange change;
            DtNode originalNode = null;
            boolean updateDb = false;

            // get current parent
            originalNode = DtDb.getDirListing(parentPath);

            // A different resource id means the folder at this path is now another resource. Its
            // old subtree is discarded instead of diffed.
            if (originalNode == null
                    || !originalNode.getResourceID().equals(parentNode.getResourceID())) {
                // originalNode may be null if this is the first time we are 
                // seeing this directory,
                // or if we've seen this directory before but its resourceID 
                // has changed.
                // in resourceID changed case we default to deleting the tree 
                // rooted at this directory
                // as well as creating a new node corresponding to this 
                // directory.
                if (originalNode != null) {
                    // A null parent is passed because this node is the root of the update. Only
                    // its cached listing at parentPath is removed.
                    change = deleteNode(parentPath, originalNode, null);
                    changes.add(change);
                }

                // With a null parent this only records a CREATE change; no in-memory parent is
                // linked.
                change = createNode(parentPath, parentNode, null);
                updateDb = true;
                changes.add(change);
            } else {
                // compare root node
                change = NodeUtils.compareDtNodes(originalNode, parentNode);

                // update tree with any detected changes
                if (change.getProperties().size() > 0) {
                    NodeUtils.updateNode(originalNode, change);
                    changes.add(change);
                    updateDb = true;
                }
            }

            // get sub nodes which we diff against original nodes
            if (originalNode == null
                    || !originalNode.getResourceID().equals(parentNode.getResourceID())) {
                // After a replacement, children are diffed against the incoming node's own child
                // list. Creates and deletes then apply to parentNode, which is what gets saved.
                originalNode = parentNode;
            }

            // compare children
            List<DtNodeChange> childrenResult =
                    NodeUtils.compareSubnodes(parentPath, originalNode.getChildNodes(), childNodes);

            for (DtNodeChange _change : childrenResult) {
                // Every child change marks the listing for saving, including a type that the
                // default branch skips.
                updateDb = true;
                switch (_change.getType()) {
                    case CREATE:
                        change = createNode(_change.getResourcePath(),
                                (DtNode) _change.getResourceData(), originalNode);
                        break;
                    case UPDATE:
                        String path = Helper.getLastPathSegment(_change.getResourcePath());
                        // Children are looked up by last path segment; findChildOrSelf may also
                        // match the node itself.
                        DtNode modifiedNode = originalNode.findChildOrSelf(path);

                        NodeUtils.updateNode(modifiedNode, _change);
                        change = _change;
                        break;
                    case DELETE:
                        change = deleteNode(_change.getResourcePath(),
                                (DtNode) _change.getResourceData(), originalNode);
                        break;
                    default:
                        // continue skips the add below, so the change left over from the previous
                        // iteration is not recorded twice.
                        continue;
                }

                changes.add(change);
            }

            if (updateDb) {
                // One save stores the parent together with its children. Nothing is written when
                // no difference was found.
                DtDb.saveDirListing(parentPath, originalNode);
            }

            return changes;
        }
    }

    /**
     * Updates the cached search listing identified by <code>searchPath</code>.
     *
     * @param searchPath the path identifying this search
     * @param childNodes list of new nodes found by the search
     * @return A list of objects holding information pertaining to what portions
     *         of the listing were updated.
     */
    public static List<DtNodeChange> update(String searchPath, List<DtNode> childNodes) {
        synchronized (lock) {
            // A search with no cached listing is diffed against an empty list.
            List<DtNode> currentNodes = DtDb.getSearchListing(searchPath);

            if (currentNodes == null) {
                currentNodes = new ArrayList<DtNode>();
            }

            List<DtNodeChange> changes =
                    NodeUtils.compareSubnodes(null, currentNodes, childNodes);

            if (changes.size() > 0) {
                // Simply update the node with the new contents
                DtDb.saveSearchListing(searchPath, childNodes);
            }

            return changes;
        }
    }

    /**
     * Adds a new node to the tree. 
     * <p>It associates the <code>childNode</code> with <code>parentNode</code> 
     * as its new child. 
     * In general it is prefereable to use {@link #update} instead of directly 
     * creating a parent-child relationship by invoking this function.
     * Note that callers need to ensure java objects corresponding to 
     * <code>parentNode</code> are consistent with the new state.
     * <p>It does not update local file storage to reflect new state.
     *
     * @param childPath name of subnode
     * @param childNode new subnode data; created based on {@link DtResourceChange#getResourceData()}
     * @param parentNode new parent of <code>childNode</code>
     * @return {@link DtNodeChange} object create to model this operation.
     */
    public static DtNodeChange createNode(String childPath, DtNode childNode, DtNode parentNode) {
        // add the new node to parent
        if (parentNode != null) {
            // With a null parent only the change record is built and the tree is left as it is.
            parentNode.addChild(childNode);
        }

        DtNodeChange result = new DtNodeChange(DtResourceChange.Type.CREATE, childPath, childNode);
        return result;
    }

    /**
     * Deletes an existing tree rooted at <code>subnodePath</code>.
     * <p>It deletes association of subnode denoted by 
     * <code>subnodePath</code> from its parent and removes its cached listing.
     * Note that callers need to ensure java objects corresponding to 
     * <code>parentNode</code> are consistent with the new state.
     *
     * @param subnodePath full path of node to be removed from tree
     * @param subnode the node being removed
     * @param parentNode parent of the node being removed
     * @return {@link DtNodeChange} object created to model this operation.
     */
    public static DtNodeChange deleteNode(String subnodePath, DtNode subnode, DtNode parentNode) {
        // remove it
        if (parentNode != null) {
            // Children are keyed by last path segment, so subnodePath must end with the child's
            // name.
            parentNode.removeChild(Helper.getLastPathSegment(subnodePath));
        }

        // remove its cached listing if any
        DtDb.removeDirListing(subnodePath);

        DtNodeChange result = new DtNodeChange(DtResourceChange.Type.DELETE, subnodePath, subnode);
        return result;
    }
}
