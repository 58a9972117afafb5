/*
 * Runtime annotation tagging a sender or handler class with a FilterValue, read by reflection
 * during dispatch.
 */
package com.rallerex.dumptruck.app.core.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MessageReceiverFilter {
	public FilterValue value();
}
