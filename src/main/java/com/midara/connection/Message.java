/*
 * A reply from the analysis server, named by the kind of reply it carries.
 */
package com.midara.connection;

public interface Message {

  String name();

}
