/*
 * Makes clone() public, so copies can be made through this interface.
 */
package com.rallerex.dumptruck.app.util;

public interface PublicCloneable extends Cloneable {
    Object clone();
}
