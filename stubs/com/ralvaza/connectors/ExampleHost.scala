// Stands in for the host program that loads this connector, which no registry serves: it takes the
// connection properties as key=value arguments and runs each job of JDBCWrapper once.
package com.ralvaza.connectors

import java.util.Optional

import scala.collection.JavaConverters._

object ExampleHost {
  def main(args: Array[String]): Unit = {
    val properties = args.map(_.split("=", 2)).map(pair => pair(0) -> pair(1)).toMap.asJava
    try {
      val connector = new JDBCWrapper
      println(s"Connector: ${connector.connectorId()}")
      println(s"Description: ${connector.getDescription()}")
      val connection = connector.openConnection(properties)
      val databases = connector.getDbList(connection).asScala
      println(s"Databases: ${databases.mkString(", ")}")
      val database = databases.head
      for (table <- connector.getAllTableSchema(connection, database).asScala) {
        val schema = connector.getTableSchema(connection, database, table.tableName, "", false)
        val columns = schema.columns.asScala.map(c => s"${c.name} ${c.dataType}").mkString(", ")
        println(s"${schema.tableType} ${schema.tableName}($columns), accumulated by ${schema.accumulateBy.orElse("-")}")
        val query = Query(schema.tableName, schema.columns, Optional.empty(), Optional.empty(), Optional.of(3))
        val reader = connector.createDataReader(connection, query)
        while (reader.next()) println("  " + reader.getValues().mkString(" | "))
      }
      connector.closeConnection(connection)
    } catch {
      case e: Exception =>
        println(e)
        sys.exit(1)
    }
  }
}
