// Stand-in for the host program's connector API, which no registry serves: only the members that
// JDBCWrapper and the example host call.
package com.ralvaza.connectors

import java.sql.Connection
import java.util
import java.util.Optional

trait Connector {
  def connectorId(): String
  def getDescription(): ConnectorDescription
  def openConnection(properties: util.Map[String, String]): DatabaseConnection
  def closeConnection(connection: DatabaseConnection): Unit
  def getDbList(connection: DatabaseConnection): util.List[String]
  def getAllTableSchema(connection: DatabaseConnection, databaseName: String): util.List[TableSchema]
  def getTableSchema(connection: DatabaseConnection, databaseName: String, tableName: String, sql: String,
                     fetchRelations: java.lang.Boolean): TableSchema
  def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader
}

trait ConnectorDataReader {
  def next(): Boolean
  def getValues(): Array[Object]
}

class DatabaseConnection(connection: Connection) {
  def getSqlConnection(): Optional[Connection] = Optional.ofNullable(connection)
  def close(): Unit = connection.close()
}

case class ConnectorDescription(provider: String, displayName: String, version: String,
                                isAccumulativeSupported: Boolean, isLiveSupported: Boolean,
                                category: ConnectorCategory) {
  def getVersion: String = version
  def getDisplayName: String = displayName
}

sealed trait ConnectorCategory
object ConnectorCategory {
  case object File extends ConnectorCategory
  case object WebService extends ConnectorCategory
  case object Database extends ConnectorCategory
}

sealed trait TableType
object TableType {
  case object Table extends TableType
  case object View extends TableType
}

sealed trait SqlDbType
object SqlDbType {
  case object Bit extends SqlDbType
  case object Real extends SqlDbType
  case object SmallInt extends SqlDbType
  case object Int extends SqlDbType
  case object BigInt extends SqlDbType
  case object Float extends SqlDbType
  case object Text extends SqlDbType
  case object Date extends SqlDbType
  case object Time extends SqlDbType
  case object Timestamp extends SqlDbType
  case object Decimal extends SqlDbType
  case object Binary extends SqlDbType
  case object NText extends SqlDbType
  case object NVarChar extends SqlDbType
}

sealed trait ComparisonOperator
object ComparisonOperator {
  case object EqualTo extends ComparisonOperator
  case object GreaterThan extends ComparisonOperator
  case object GreaterThanOrEqualTo extends ComparisonOperator
  case object LessThan extends ComparisonOperator
  case object LessThanOrEqualTo extends ComparisonOperator
  case object NotEqualTo extends ComparisonOperator
  case object NotAnOperator extends ComparisonOperator
}

case class ColumnSchema(name: String, ordinal: Int, dataType: SqlDbType, size: Optional[Integer],
                        scale: Optional[Integer], description: Optional[String]) {
  def getName(): String = name
}

case class TableSchema(databaseName: String, schemaName: String, tableName: String, tableType: TableType,
                       columns: util.List[ColumnSchema], accumulateBy: Optional[String],
                       description: Optional[String])

case class Query(table: String, columns: util.List[ColumnSchema], sqlExpression: Optional[String],
                 whereColumn: Optional[WhereColumn], numberOfRows: Optional[Integer]) {
  def getTable: String = table
  def getColumns: util.List[ColumnSchema] = columns
  def getSqlExpression: Optional[String] = sqlExpression
  def getWhereColumn: Optional[WhereColumn] = whereColumn
  def getNumberOfRows: Optional[Integer] = numberOfRows
}

// One of the expected values is set; the timestamp is in epoch milliseconds.
case class WhereColumn(columnName: String, operator: ComparisonOperator,
                       expectedValueString: Optional[String] = Optional.empty(),
                       expectedValueLong: Optional[java.lang.Long] = Optional.empty(),
                       expectedValueDecimal: Optional[java.math.BigDecimal] = Optional.empty(),
                       expectedValueTimeStamp: Optional[java.lang.Long] = Optional.empty()) {
  def getColumnName(): String = columnName
  def getOperator(): ComparisonOperator = operator
  def getExpectedValueString: Optional[String] = expectedValueString
  def getExpectedValueLong: Optional[java.lang.Long] = expectedValueLong
  def getExpectedValueDecimal: Optional[java.math.BigDecimal] = expectedValueDecimal
  def getExpectedValueTimeStamp: Optional[java.lang.Long] = expectedValueTimeStamp
}
