package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.CacheRecordProperty;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.DtFileChange;
import com.rallerex.dumptruck.app.commons.DtFileProperty;
import com.rallerex.dumptruck.app.commons.DtResourceChange;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.model.cache.DownloadOperationResultData;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers that diff nodes, files and cache records, apply those diffs, convert nodes to
 * files and parse PROPFIND XML into nodes.
 */
public class NodeUtils {

    /**
     * Compares two nodes, detects any change and returns a DtNodeChange object with any change detected
     *
     * @param dbNode
     * @param serverNode
     *
     * @return
     */
    public static DtNodeChange compareDtNodes(DtNode dbNode, DtNode serverNode) {
        // Returns null when the resource IDs differ. Otherwise it returns an UPDATE change keyed
        // by the db path, with one property per differing field, possibly none. String fields of
        // dbNode must be non-null, since equals is called on them.
        DtNodeChange nodeChange;

        //if the UID is different then we cannot compare to know which
        // properties to modify
        if (!dbNode.getResourceID().equals(serverNode.getResourceID())) {
            nodeChange = null; //null signals that the resource IDs differ
        } else {
            //creating a complete DtNodeChange with all the new values (this will be the model to modify)
            nodeChange = new DtNodeChange(DtResourceChange.Type.UPDATE, dbNode.getPath());

            if (!dbNode.getEtag().equals(serverNode.getEtag())) {
                // Property ids used here (6 etag, 0 name, 2 path, 3 content type, 4 length, 5
                // updMillis) must stay in step with the switch in updateNode.
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_ETAG, serverNode.getEtag()));
            }

            if (!dbNode.getName().equals(serverNode.getName())) {
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_NAME, serverNode.getName()));
            }
            if (!dbNode.getPath().equals(serverNode.getPath())) {
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_PATH, serverNode.getPath()));
            }
            if (!dbNode.getContentType().equals(serverNode.getContentType())) {
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_CONTENT_TYPE, serverNode.getContentType()));
            }
            if (dbNode.getContentLength() != serverNode.getContentLength()) {
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_CONTENT_LENGTH, serverNode.getContentLength()));
            }
            if (dbNode.getUpdMillis() != serverNode.getUpdMillis()) {
                nodeChange.addProperty(new DtNodeProperty(DtNodeProperty.ID_UPD_MILLIS, serverNode.getUpdMillis()));
            }

        }
        return nodeChange;
    }

    /**
     * Compares two files, detects any change and returns a DtFileChange object with any change detected
     *
     * @param dbFile
     * @param serverFile
     *
     * @return
     */
    public static DtFileChange compareDtFiles(DtFile dbFile, DtFile serverFile) {
        // Same contract as compareDtNodes. fromDtNodeToDtFileChange copies node property ids
        // unchanged, so both methods must use the same id for the same field.
        DtFileChange nodeChange;

        //if the UID is different then we cannot compare to know which
        // properties to modify
        if (!dbFile.getResourceID().equals(serverFile.getResourceID())) {
            nodeChange = null; //null signals that the resource IDs differ
        } else {
            //creating a complete DtFileChange with all the new values (this will be the model to modify)
            nodeChange = new DtFileChange(DtResourceChange.Type.UPDATE, dbFile.getPath());

            if (!dbFile.getEtag().equals(serverFile.getEtag())) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_ETAG, serverFile.getEtag()));
            }

            if (!dbFile.getName().equals(serverFile.getName())) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_NAME, serverFile.getName()));
            }
            if (!dbFile.getPath().equals(serverFile.getPath())) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_PATH, serverFile.getPath()));
            }
            if (!dbFile.getContentType().equals(serverFile.getContentType())) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_CONTENT_TYPE, serverFile.getContentType()));
            }
            if (dbFile.getContentLength() != serverFile.getContentLength()) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_CONTENT_LENGTH, serverFile.getContentLength()));
            }
            if (dbFile.getUpdMillis() != serverFile.getUpdMillis()) {
                nodeChange.addProperty(new DtFileProperty(DtFileProperty.ID_UPD_MILLIS, serverFile.getUpdMillis()));
            }

        }
        return nodeChange;
    }

    /**
     * Compares two lists of subnodes and returns the changes (deleted, created and updated nodes) between them
     *
     * @param oldSubNodes
     * @param newSubNodes
     * @param parentPath
     * @return
     */
    public static List<DtNodeChange> compareSubnodes(String parentPath, List<DtNode> oldSubNodes, List<DtNode> newSubNodes) {
        //comparing subnodes (old and new state):
        // this is done to know which subnodes must be deleted and which ones must be added
        List<DtNode> oldSubNodesCopy = new ArrayList<DtNode>(oldSubNodes);
        List<DtNode> newSubNodesCopy = new ArrayList<DtNode>(newSubNodes);

        //data structure used to save the pairs (to be able to compare)
        List<DtNode> oldNodesUpdated = new ArrayList<DtNode>(1);
        List<DtNode> newNodesUpdated = new ArrayList<DtNode>(1);

        String oldResID;
        String newResID;

        // Pairs old and new nodes by resource ID in O(n*m). Each old node takes the first
        // unmatched new node with its ID, and matched pairs are removed from both copies. With old
        // [A,B] and new [B,C], this leaves A as DELETE and C as CREATE, and B is diffed as an
        // update.
        for (Iterator<DtNode> oldIt = oldSubNodesCopy.iterator(); oldIt.hasNext(); ) {
            DtNode oldNode = oldIt.next();
            oldResID = oldNode.getResourceID();
            for (Iterator<DtNode> newIt = newSubNodesCopy.iterator(); newIt.hasNext(); ) {
                DtNode newNode = newIt.next();
                newResID = newNode.getResourceID();
                if (oldResID.equals(newResID)) { //nodes match
                    //adding them to updated collections
                    oldNodesUpdated.add(oldNode);
                    newNodesUpdated.add(newNode);

                    //deleting the pair from both collections, so only created and deleted nodes remain there
                    oldIt.remove();
                    newIt.remove();
                    // Without this break, one old node could pair with several new nodes, and a
                    // second oldIt.remove() without next() throws IllegalStateException.
                    break; //there are no more matching elements in this collection
                }
            }
        }

        //data structure used to save the differences of the child nodes
        List<DtNodeChange> subNodesChanges = new ArrayList<DtNodeChange>();

        //remaining old nodes have been deleted
        for (DtNode oldNode : oldSubNodesCopy) {
            //created a new node change for DELETE events
            subNodesChanges.add(new DtNodeChange(DtResourceChange.Type.DELETE, oldNode.getPath(), oldNode));
        }
        // With a parent path, the CREATE path is built from the parent and the node name rather
        // than from the node's own path.
        for (DtNode newNode : newSubNodesCopy) {
            //creating node change for CREATE events
            if (parentPath == null) {
                subNodesChanges.add(new DtNodeChange(DtResourceChange.Type.CREATE, newNode.getPath(), newNode));
            } else {
                subNodesChanges.add(new DtNodeChange(DtResourceChange.Type.CREATE, Helper.jointPath(parentPath, newNode.getName()), newNode));
            }
        }

        //comparing the pairs (after deleting the created and deleted elements) to know if one was updated
        int size = oldNodesUpdated.size();
        // Both lists were filled in step, so index i is a pair with equal IDs. compareDtNodes
        // therefore never returns null here, and pairs with no differing property are dropped.
        for (int i = 0; i < size; i++) {
            DtNode oldNode = oldNodesUpdated.get(i); //these two have the same resource ID
            DtNode newNode = newNodesUpdated.get(i); //all their properties must be compared to know what changed
            DtNodeChange nodeChange = NodeUtils.compareDtNodes(oldNode, newNode);
            if (nodeChange.getProperties().size() > 0) {
                subNodesChanges.add(nodeChange);
            }
        }
        return subNodesChanges;
    }

    /**
     * Compares two {@link com.rallerex.dumptruck.app.model.cache.CacheRecord}s and detect any differences on them, returning a {@link com.rallerex.dumptruck.app.commons.CacheRecordChange}
     *
     * @param dbRecord
     * @param serverRecord
     *
     * @return
     */
    public static CacheRecordChange compareCacheRecords(CacheRecord dbRecord, CacheRecord serverRecord) {
        DtFile dbFile = dbRecord.getDtFile();
        FileInfo dbFileInfo = dbRecord.getFileInfo();
        DtFile serverFile = serverRecord.getDtFile();
        FileInfo serverFileInfo = serverRecord.getFileInfo();

        // Unlike compareDtNodes, a different resource ID is recorded as property 1 rather than
        // returning null. The result is never null but may have no properties.
        CacheRecordChange cacheRecordChange = new CacheRecordChange(DtResourceChange.Type.UPDATE, dbFile.getPath(), dbRecord);

        // A null server file or file info skips that whole group. When the server part is present,
        // the db part and its string fields must be non-null.
        if (serverFile != null) {
            if (!dbFile.getResourceID().equals(serverFile.getResourceID()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_RES_ID, serverFile.getResourceID()));

            if (!dbFile.getEtag().equals(serverFile.getEtag()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_ETAG, serverFile.getEtag()));

            if (!dbFile.getName().equals(serverFile.getName()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_NAME, serverFile.getName()));

            if (!dbFile.getPath().equals(serverFile.getPath()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_PATH, serverFile.getPath()));

            if (!dbFile.getContentType().equals(serverFile.getContentType()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_CONTENT_TYPE, serverFile.getContentType()));

            if (dbFile.getContentLength() != serverFile.getContentLength())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_CONTENT_LENGTH, serverFile.getContentLength()));

            if (dbFile.getUpdMillis() != serverFile.getUpdMillis())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_UPD_MILLIS, serverFile.getUpdMillis()));
        }

        if (serverFileInfo != null) {
            // Ids 7 to 12 cover the file info fields and must match the cases in
            // updateCacheRecord.
            if (dbFileInfo.isFavorite() != serverFileInfo.isFavorite())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_IS_FAVORITE, serverFileInfo.isFavorite()));

            if (dbFileInfo.getDownloadStatus() != serverFileInfo.getDownloadStatus())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_DOWNLOAD_STATUS, serverFileInfo.getDownloadStatus()));

            if (dbFileInfo.getDownloadedSize() != serverFileInfo.getDownloadedSize())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_DOWNLOAD_SIZE, serverFileInfo.getDownloadedSize()));

            if (!dbFileInfo.getCacheFilePath().equals(serverFileInfo.getCacheFilePath()))
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_CACHE_FILE_PATH, serverFileInfo.getCacheFilePath()));

            if (dbFileInfo.getCachedFileLastModif() != serverFileInfo.getCachedFileLastModif())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_CACHED_FILE_LAST_MODIF, serverFileInfo.getCachedFileLastModif()));

            if (dbFileInfo.getLastAccessTime() != serverFileInfo.getLastAccessTime())
                cacheRecordChange.addProperty(new CacheRecordProperty(CacheRecordProperty.ID_LAST_ACCESS_TIME, serverFileInfo.getLastAccessTime()));
        }

        return cacheRecordChange;
    }

    /**
     * Uses a {@link com.rallerex.dumptruck.app.model.DtNodeChange} to modify an existing {@link com.rallerex.dumptruck.app.model.DtNode}
     * @param oldNode
     * @param nodeChange
     */
    public static void updateNode(DtNode oldNode, DtNodeChange nodeChange) {
        // Only UPDATE changes are applied, so CREATE and DELETE leave the node untouched. Ids
        // without a case are ignored; for example, id 1 (resource ID) is never applied to a node.
        if (nodeChange.getType() == DtResourceChange.Type.UPDATE) {

            //Setting new values to the DTNode, based on the properties of nodeChange
            for (DtNodeProperty prop : nodeChange.getProperties()) {
                switch (prop.getId()) {
                    case DtNodeProperty.ID_NAME :
                        oldNode.setName((String) prop.getValue());
                        break;
                    case DtNodeProperty.ID_PATH :
                        oldNode.setPath((String) prop.getValue());
                        break;
                    case DtNodeProperty.ID_CONTENT_TYPE :
                        oldNode.setContentType((String)prop.getValue());
                        break;
                    case DtNodeProperty.ID_CONTENT_LENGTH :
                        // Values under ids 4 and 5 must be Long, or the cast throws
                        // ClassCastException.
                        oldNode.setContentLength((Long)prop.getValue());
                        break;
                    case DtNodeProperty.ID_UPD_MILLIS :
                        oldNode.setUpdMillis((Long)prop.getValue());
                        break;
                    case DtNodeProperty.ID_ETAG :
                        oldNode.setEtag((String)prop.getValue());
                        break;
                }

            }
        }
    }

    /**
     * Uses a {@link com.rallerex.dumptruck.app.commons.CacheRecordChange} to modify an existing {@link com.rallerex.dumptruck.app.model.cache.CacheRecord}
     *
     * @param oldRecord
     * @param recordChange
     */
    public static void updateCacheRecord(CacheRecord oldRecord, CacheRecordChange recordChange) {
        if (recordChange.getType() == DtResourceChange.Type.UPDATE) {

            //Setting new values to the cache record, based on the properties of recordChange
            for (CacheRecordProperty prop : recordChange.getProperties()) {
                // Each id maps to exactly one setter. The value types (String, Long, Boolean,
                // DownloadStatus) must match what compareCacheRecords stores for that id.
                switch (prop.getId()) {

                    case CacheRecordProperty.ID_RES_ID:
                        oldRecord.getDtFile().setResourceID((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_ETAG:
                        oldRecord.getDtFile().setEtag((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_NAME:
                        oldRecord.getDtFile().setName((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_PATH:
                        oldRecord.getDtFile().setPath((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_CONTENT_TYPE:
                        oldRecord.getDtFile().setContentType((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_CONTENT_LENGTH:
                        oldRecord.getDtFile().setContentLength((Long) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_UPD_MILLIS:
                        oldRecord.getDtFile().setUpdMillis((Long) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_IS_FAVORITE:
                        oldRecord.getFileInfo().setFavorite((Boolean) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_DOWNLOAD_STATUS:
                        oldRecord.getFileInfo().setDownloadStatus((FileInfo.DownloadStatus) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_DOWNLOAD_SIZE:
                        oldRecord.getFileInfo().setDownloadedSize((Long) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_CACHE_FILE_PATH:
                        oldRecord.getFileInfo().setCacheFilePath((String) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_CACHED_FILE_LAST_MODIF:
                        oldRecord.getFileInfo().setCachedFileLastModif((Long) prop.getValue());
                        break;
                    case CacheRecordProperty.ID_LAST_ACCESS_TIME:
                        oldRecord.getFileInfo().setLastAccessTime((Long) prop.getValue());
                        break;
                }

            }
        }
    }

    /**
     * Updates an existing {@link com.rallerex.dumptruck.app.model.cache.CacheRecord} with a {@link com.rallerex.dumptruck.app.model.cache.DownloadOperationResultData}
     *
     * @param oldRecord
     * @param resultData
     */
    public static void updateCacheRecord(CacheRecord oldRecord, DownloadOperationResultData resultData) {
        // Only path, status and downloaded size are copied; other file info fields keep their
        // values.
        oldRecord.getFileInfo().setCacheFilePath(resultData.getCacheFilePath());
        oldRecord.getFileInfo().setDownloadStatus(resultData.getDlStatus());
        oldRecord.getFileInfo().setDownloadedSize(resultData.getDownloadedSize());
    }

    /**
     * Updates an existing {@link com.rallerex.dumptruck.app.commons.FileInfo} with a {@link com.rallerex.dumptruck.app.model.cache.DownloadOperationResultData}
     *
     * @param oldInfo
     * @param resultData
     */
    public static void updateFileInfo(FileInfo oldInfo, DownloadOperationResultData resultData) {
        // Same three fields as updateCacheRecord with result data, applied to a bare FileInfo.
        oldInfo.setCacheFilePath(resultData.getCacheFilePath());
        oldInfo.setDownloadStatus(resultData.getDlStatus());
        oldInfo.setDownloadedSize(resultData.getDownloadedSize());
    }

    /**
     * Converts a {@link com.rallerex.dumptruck.app.model.DtNode} to a {@link com.rallerex.dumptruck.app.commons.DtFile}
     *
     * @param dtNode
     * @param considerChildren
     *
     * @return
     */
    public static DtFile fromNodeToFile(DtNode dtNode, boolean considerChildren) {
        DtFile dtFile = new DtFile(null);

        dtFile.setName(dtNode.getName());
        dtFile.setResourceID(dtNode.getResourceID());
        dtFile.setEtag(dtNode.getEtag());
        dtFile.setContentType(dtNode.getContentType());
        dtFile.setContentLength(dtNode.getContentLength());
        dtFile.setUpdMillis(dtNode.getUpdMillis());
        dtFile.setPath(dtNode.getPath());

        //creating the child DtFiles using recursion
        if(considerChildren) {
            for (DtNode childNode : dtNode.getChildNodes()) {
                // Children are converted with considerChildren false, so at most one level of
                // children is copied and grandchildren are dropped.
                DtFile newChildDtFile = NodeUtils.fromNodeToFile(childNode, false);
                dtFile.addChildFile(newChildDtFile);
            }
        }

        return dtFile;
    }

    /**
     * Converts a {@link com.rallerex.dumptruck.app.model.DtNodeChange} to a {@link com.rallerex.dumptruck.app.commons.DtFileChange}
     *
     * @param dtNodeChange
     *
     * @return
     */
    public static DtFileChange fromDtNodeToDtFileChange(DtNodeChange dtNodeChange) {
        // Type and path are copied as they are. Resource data gets one level of children, and
        // property ids carry over unchanged.
        DtFileChange dtFileChange = new DtFileChange(dtNodeChange.getType(), dtNodeChange.getResourcePath());

        if (dtNodeChange.getResourceData() != null) {
            DtFile dtFile = fromNodeToFile((DtNode) dtNodeChange.getResourceData(), true);
            dtFileChange.setResourceData(dtFile);
        }

        for (DtNodeProperty nodeProp : dtNodeChange.getProperties()) {
            dtFileChange.addProperty(new DtFileProperty(nodeProp.getId(), nodeProp.getValue()));
        }

        return dtFileChange;
    }

    /**
     * Converts a {@link String} with an XML response from PROPFIND to a {@link java.util.List} of {@link com.rallerex.dumptruck.app.model.DtNode}
     *
     * @param searchResponse
     *
     * @return
     */
    public static List<DtNode> fromStringXmlToDtNodeList(String searchResponse) {

        List<DtNode> dtNodesList = new ArrayList<DtNode>();

        // Unparseable XML yields an empty list rather than an exception.
        Document searchResponseDocument = Util.XMLfromString(searchResponse);
        if (searchResponseDocument == null) {
            //return empty list
            return dtNodesList;
        }


        // getElementsByTagName matches the qualified name, so elements are found only when the
        // server uses the "D:" prefix.
        NodeList mainNodes = searchResponseDocument.getElementsByTagName("D:response");

        if (mainNodes.getLength() > 0) { //the server found one or more nodes

            // each <D:response> element represents one resource
            for (int a = 0; a < mainNodes.getLength(); a++) {
                Element e = (Element) mainNodes.item(a);

                DtNode newNode = new DtNode(null);

                NodeList nResType = e.getElementsByTagName("D:resourcetype"); //may be empty in files

                String nodeFullPath = Util.getValue(e, "D:href");
                String fullspaceServerPath;

                String nodeStrippedPath; //this value will contain the path without the first folder

                // The root "/" is skipped because it is not a child of any folder.
                fullspaceServerPath = Helper.decodePath(nodeFullPath);

                //avoiding the root node because this is not a child of any folder
                if (!fullspaceServerPath.equals("/")) { //this is a subnode, all of them must be listed here

                    //striping the / at the beginning of the full server path (/FIRST-FOLDER/REST/OF/PATH/)
                    fullspaceServerPath = Helper.stripLeadingSlash(fullspaceServerPath);

                    /* ***Finding the first / in the path*** */
                    int firstFirstSlash;

                    // After stripping the leading slash, "/Docs/a/b.txt" becomes "Docs/a/b.txt".
                    // indexOf gives 4, and the stripped path is "/a/b.txt". The top folder itself
                    // ("/Docs" or "/Docs/"), like the root, is not a child: it is skipped.
                    firstFirstSlash = fullspaceServerPath.indexOf("/");
                    if (firstFirstSlash < 0
                            || firstFirstSlash == fullspaceServerPath.length() - 1) {
                        continue;
                    }


                    //removing folder from path
                    nodeStrippedPath = fullspaceServerPath.substring(firstFirstSlash, fullspaceServerPath.length());

                    String  fileName = Helper.getLastPathSegment(nodeStrippedPath);

                    // Any resourcetype element marks a folder, which gets an empty content type.
                    // Files get a type derived from the name.
                    if (nResType.getLength() > 0) { //this is a folder
                        //if the response brings the resourcetype node means that it is a collection/directory
                        newNode.setContentType("");
                    } else {
                        //if it is not a directory it must a file
                        newNode.setContentType(Util.getFileType(fileName));
                    }

                    //setting dtnode content length (size of the file)
                    String sizeText = Util.getValue(e, "D:getcontentlength"); //may be empty in folders
                    // An empty size, as in folders, becomes 0. Non-numeric text throws
                    // NumberFormatException.
                    long fileSize = sizeText.equals("") ? 0 : Long.valueOf(sizeText);
                    newNode.setContentLength(fileSize);


                    newNode.setName(fileName);

                    //setting backend path in the format: /folder-server/rest/of/stripped-path
                    newNode.setPath(nodeStrippedPath);

                    //setting updmillis (last modification date/time)
                    String dateAndTime = Util.getValue(e, "D:getlastmodified");
                    newNode.setUpdMillis(Helper.convertStringToDate(dateAndTime, false).getTime());
                    newNode.setEtag(Util.getValue(e, "D:getetag"));
                    newNode.setResourceID(Util.getValue(e, "D:resource-id"));
                    dtNodesList.add(newNode);
                }
            }// end for(a)
        }// end if (mainNodes.getLength() > 0)
        return dtNodesList;
    }

    /**
     * Checks if two {@link com.rallerex.dumptruck.app.model.cache.CacheRecord} match
     *
     * @param cr1
     * @param cr2
     *
     * @return
     */
    public static boolean doRecordsMatch(CacheRecord cr1, CacheRecord cr2) {
        // Records match only when resource ID, path and etag are all equal; other fields are
        // ignored. cr1's values must be non-null.
        return (cr1.getDtFile().getResourceID().equals(cr2.getDtFile().getResourceID()) &&
            cr1.getDtFile().getPath().equals(cr2.getDtFile().getPath()) &&
            cr1.getDtFile().getEtag().equals(cr2.getDtFile().getEtag()));

    }
}
