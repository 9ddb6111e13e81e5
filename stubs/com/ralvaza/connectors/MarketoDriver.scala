// Stand-in for the Marketo JDBC driver, which can't be had here (nor can the Marketo service): it
// accepts jdbc:marketo: URLs and hands on to an H2 in-memory database.
package com.ralvaza.connectors

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties

class MarketoDriver extends Driver {
  // DriverManager creates it from META-INF/services; a driver registers itself.
  DriverManager.registerDriver(this)

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:marketo:")

  override def connect(url: String, info: Properties): Connection =
    if (acceptsURL(url)) DriverManager.getConnection("jdbc:h2:mem:marketo") else null

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()
  override def getMajorVersion: Int = 1
  override def getMinorVersion: Int = 0
  override def jdbcCompliant(): Boolean = false
  override def getParentLogger = throw new SQLFeatureNotSupportedException()
}
