/*
 * Holds the outcome of a resource listing: the resource's own node and its child nodes, as split
 * by PropRetrieveOperation from a single PROPFIND response.
 */
package com.rallerex.dumptruck.app.model;

import java.util.List;

/**
 * Contains result data for {@link com.rallerex.dumptruck.app.model.PropRetrieveOperation}
 */
public class PropRetrieveResultData {

	/**
	 * Parent node
	 */
	private DtNode parentNode;

	/**
	 * Children nodes
	 */
	private List<DtNode> childNodes;

	/**
	 * Keeps both references as given, so the children list here is the subList view built by
	 * PropRetrieveOperation.
	 */
	public PropRetrieveResultData(DtNode parentNode, List<DtNode> childNodes) {
		this.parentNode = parentNode;
		this.childNodes = childNodes;
	}

	public DtNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(DtNode parentNode) {
		this.parentNode = parentNode;
	}

	public List<DtNode> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<DtNode> childNodes) {
		this.childNodes = childNodes;
	}

}
