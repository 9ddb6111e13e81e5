// Stands in for the host JVM's system class loader, a URLClassLoader on the Java 8 hosts that this
// connector was written for. Started with -Djava.system.class.loader, it loads the whole class path
// itself, so the driver jars that JDBCLoader adds to it are seen by Class.forName and DriverManager.
package com.ralvaza.connectors

import java.io.File
import java.net.{URL, URLClassLoader}

class HostClassLoader(parent: ClassLoader)
  extends URLClassLoader(new Array[URL](0), ClassLoader.getPlatformClassLoader) {
  // No Scala collections or lambdas here: they ask for the system class loader, which this is.
  private val entries = System.getProperty("java.class.path").split(File.pathSeparator)
  private var index = 0
  while (index < entries.length) {
    addURL(new File(entries(index)).toURI.toURL)
    index += 1
  }
}
