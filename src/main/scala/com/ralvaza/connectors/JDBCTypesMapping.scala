/*
 * Translates a java.sql.Types code into the connector's SqlDbType. Several codes share one target,
 * such as BIT and BOOLEAN both mapping to Bit.
 */
package com.ralvaza.connectors

import java.sql.{JDBCType => jt, Types}
object JDBCTypesMapping {

  def apply(typeId: Int): SqlDbType = {
    typeId match {
      case Types.BIT => SqlDbType.Bit
      case Types.REAL => SqlDbType.Real
      case Types.SMALLINT => SqlDbType.SmallInt
      case Types.INTEGER => SqlDbType.Int
      case Types.BIGINT => SqlDbType.BigInt
      case Types.FLOAT => SqlDbType.Real
      // DOUBLE maps to Float, while FLOAT maps to Real.
      case Types.DOUBLE => SqlDbType.Float
      case Types.VARCHAR => SqlDbType.Text
      case Types.DATE => SqlDbType.Date
      case Types.TIME => SqlDbType.Time
      case Types.TIMESTAMP => SqlDbType.Timestamp
      case Types.DECIMAL => SqlDbType.Decimal
      case Types.LONGVARBINARY => SqlDbType.Binary
      case Types.BOOLEAN => SqlDbType.Bit
      case Types.LONGNVARCHAR => SqlDbType.NText
      case Types.NVARCHAR => SqlDbType.NVarChar
      case Types.NCHAR => SqlDbType.NText

      // Any code not listed throws, and the message names both the numeric code and its JDBCType
      // name.
      case _ =>
        throw new Exception(String.format("Types mapping: typeId %d (%s) is not mapped", typeId.asInstanceOf[Object], jt.valueOf(typeId)))
    }
  }
}
