/*
 * String constants naming error categories for network, parsing, server and server connectivity
 * failures.
 */
package com.rallerex.dumptruck.app.core.event;

public interface Generic {
	String ERROR_NETWORK = "network";
	String ERROR_PARSE = "parse";
	String ERROR_SERVER = "server";
	String ERROR_SERVER_CONNECTIVITY = "server.connectivity";
}
