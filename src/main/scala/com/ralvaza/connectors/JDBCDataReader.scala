package com.ralvaza.connectors

class JDBCDataReader(connection: DatabaseConnection, query: String) extends ConnectorDataReader {

  /**
   * The query runs in the constructor, and .get throws if no SQL connection is held.
   */
  val statement = connection.getSqlConnection().get.createStatement()
  statement.setQueryTimeout(0) // no limits
  val resultSet = try statement.executeQuery(query) catch { case e: Throwable => close(); throw e }

  override def next(): Boolean = {
    val hasNext = resultSet.next()
    // The statement and its result set close once the last row is read.
    if (!hasNext) close()
    hasNext
  }

  def close(): Unit = statement.close()

  /**
   * JDBC column indices start at 1.
   */
  override def getValues(): Array[Object] =
    (1 to resultSet.getMetaData().getColumnCount()).map(i => resultSet.getObject(i)).toArray

}
