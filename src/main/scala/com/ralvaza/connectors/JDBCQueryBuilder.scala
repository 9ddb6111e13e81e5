/*
 * Turns a Query into SQL select text. When the query carries its own SQL, that text is kept and a
 * limit is appended unless it already has one. A where condition, if any, is merged by parsing the
 * text with JSqlParser and handing it to SqlSelectQueryPreparator. Otherwise a select is assembled
 * from the table and column names. Identifiers are wrapped in double quotes and string literals in
 * single quotes, with embedded quotes doubled, and the object holds no state.
 */
package com.ralvaza.connectors

import java.time.{Instant, ZoneId, ZonedDateTime}
import java.util.Optional

import com.ralvaza.connectors.sqlparser.SqlSelectQueryPreparator
import net.sf.jsqlparser.parser.CCJSqlParserUtil

import scala.collection.JavaConversions._

object JDBCQueryBuilder {

  /**
   * The user-defined SQL expression takes precedence; the table and columns are read only when it
   * is absent.
   */
  def build(query: Query): String = {
    if (query.getSqlExpression.isPresent)
      buildFromUserDefined(query.getSqlExpression.get(), query.getWhereColumn, query.getNumberOfRows)
    else
      // toList works on the Java column list through the JavaConversions implicits.
      buildFromColumns(query.getTable, query.getColumns.toList, query.getWhereColumn, query.getNumberOfRows)
  }

  /**
   * Example: table t, columns a and b, a where a = 5 and 10 rows give select "a","b" from "t"
   * where "a" = 5 limit 10.
   */
  private def buildFromColumns(tableName : String, columns : List[ColumnSchema],
                               whereColumn: Optional[WhereColumn], numRows: Optional[Integer]) : String =
  {
    var query = "select "

    query += (createComaSeparatedColumns(columns) match {
      case "" => s"* from ${delimitIdentifier(tableName)}" // no columns are passed
      case cols => s"$cols from ${delimitIdentifier(tableName)}"
    })

    query += (if (whereColumn.isPresent) constructWhereStatement(whereColumn.get()) else "" )

    query += (if (numRows.isPresent) constructLimitStatement(numRows.get) else "" )

    query
  }

  private def buildFromUserDefined(rawQuery: String, whereColumn: Optional[WhereColumn], numRows: Optional[Integer]) : String =
  {
    val wherePart = if (whereColumn.isPresent) constructWhereStatement(whereColumn.get()) else ""
    // The existing-limit check looks only for " limit " or " LIMIT " with a space on each side.
    val limitPart = if (numRows.isPresent && !containsLimitStatement(rawQuery)) constructLimitStatement(numRows.get) else ""

    if(wherePart.isEmpty) {
      return s"$rawQuery$wherePart$limitPart".trim
    }
    // The parser is given the bare condition, so the leading " where " built by
    // constructWhereStatement is removed first.
    val where = wherePart.replace(" where ", "")

    val statement = CCJSqlParserUtil.parse(s"$rawQuery $limitPart")
    SqlSelectQueryPreparator.prepareQuery(statement, where)
  }

  private def containsWhereStatement(query : String): Boolean = query.contains(" where ") || query.contains(" WHERE ")

  private def containsLimitStatement(query : String): Boolean = query.contains(" limit ") || query.contains(" LIMIT ")

  private def constructWhereStatement(whereColumn: WhereColumn): String =
  {
    val col = whereColumn.getColumnName()
    val op = operatorToString(whereColumn.getOperator())
    val stringOpt = whereColumn.getExpectedValueString
    val longOpt = whereColumn.getExpectedValueLong
    val decimalOpt = whereColumn.getExpectedValueDecimal
    val timestampOpt = whereColumn.getExpectedValueTimeStamp
    // A string value is chosen over a decimal, a decimal over a long, and a long over a timestamp.
    val value =  if (stringOpt.isPresent) quoteLiteral(stringOpt.get())
                   else if (decimalOpt.isPresent) decimalOpt.get()
                   else if (longOpt.isPresent) longOpt.get()
                   else if (timestampOpt.isPresent) {
                     // Timestamps are rendered in UTC as month/day/year hour:minute:second with no
                     // zero padding, so epoch millisecond 0 becomes '1/1/1970 0:0:0'.
                     val instant = Instant.ofEpochMilli(timestampOpt.get())
                     val zoneId = ZoneId.of( "Z" )
                     val zdt = ZonedDateTime.ofInstant( instant , zoneId )
                     "'" + zdt.getMonth.getValue.toString + "/" + zdt.getDayOfMonth.toString + "/" + zdt.getYear.toString + " " + zdt.getHour.toString + ":" + zdt.getMinute.toString + ":" + zdt.getSecond.toString  + "'"
                   }
                   else null

    s""" where ${delimitIdentifier(col)} $op $value"""
  }

  private def constructLimitStatement(numRows: Integer): String = {
    numRows.intValue match {
      // Zero rows adds no limit clause, while 10 gives " limit 10".
      case 0 => ""
      case _ => s" limit $numRows"
    }
  }

  private def createComaSeparatedColumns(columns: List[ColumnSchema]): String =
    columns.map(delimitIdentifier _ compose ((x: ColumnSchema) => x.getName())).mkString(",")

  /**
   * A quote inside the name is doubled, so my"col becomes "my""col".
   */
  private def delimitIdentifier(id: String) : String = "\"" + id.replace("\"", "\"\"") + "\""

  /**
   * O'Brien becomes 'O''Brien'.
   */
  private def quoteLiteral(value: String) : String = "'" + value.replace("'", "''") + "'"

  private def operatorToString(op : ComparisonOperator) : String =
  {
    op match {
      case ComparisonOperator.EqualTo => "="
      case ComparisonOperator.GreaterThan => ">"
      case ComparisonOperator.GreaterThanOrEqualTo => ">="
      case ComparisonOperator.LessThan => "<"
      case ComparisonOperator.LessThanOrEqualTo => "<="
      case ComparisonOperator.NotEqualTo => "<>"
      case ComparisonOperator.NotAnOperator => "???"
    }
  }
}
