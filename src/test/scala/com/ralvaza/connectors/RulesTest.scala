/*
 * Tests the pure helpers under the jobs, with no database opened. They cover the rewriting of
 * connection strings, masking them for display, SQL built by JDBCQueryBuilder, JDBC type mapping
 * and rewriting error messages. Each test checks exact output text for given inputs.
 */
package com.ralvaza.connectors

import java.sql.Types
import java.util.Optional

import com.ralvaza.connectors.JDBCWrapperHelpers._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** The rules that the jobs rest on. */
class RulesTest {

  @Test def enrichConnectionStringAddsTheRtkTheOAuthParametersAndTheAuthPages(): Unit = {
    // The RTK and the OAuth settings go right after the prefix, ahead of the given properties.
    assertEquals("jdbc:marketo:RTK=KEY;InitiateOAuth=GETANDREFRESH;CallbackURL=http://localhost;OAuthClientId=x;OAuthClientSecret=y;",
      enrichConnectionString("jdbc:marketo:OAuthClientId=x;OAuthClientSecret=y;", Some("KEY")))
    assertEquals("""jdbc:p:User=u;Other="OEMOAuthSuccess=/s.html;OEMOAuthFailure=/f.html";""",
      enrichConnectionString("jdbc:p:User=u;", None, Some("/s.html"), Some("/f.html")))
    // The auth pages are added only when both are given, inside a quoted Other= entry.
    assertEquals("jdbc:p:User=u;", enrichConnectionString("jdbc:p:User=u;", None, Some("/s.html"), None))
    // A string without a properties part gives an empty string.
    assertEquals("", enrichConnectionString("jdbc:p"))
  }

  @Test def mangleConnectionStringMasksSecretsAndDropsEmptyEntries(): Unit = {
    // The USERNAME and RTK values become ***, Port stays, and the entry without a value is
    // dropped.
    assertEquals("jdbc:p:USERNAME=***;Port=1;RTK=***;",
      mangleConnectionString("jdbc:p:USERNAME=u;Port=1;RTK=k;Empty="))
    assertEquals("***", mangleConnectionString("jdbc:p"))
  }

  def column(name: String) = ColumnSchema(name, 0, SqlDbType.Text, Optional.empty(), Optional.empty(), Optional.empty())

  /**
   * None becomes an empty Optional, and the row count is boxed for Java.
   */
  def build(table: String, columns: List[ColumnSchema], where: Option[WhereColumn], rows: Option[Int],
            sql: Option[String] = None): String =
    JDBCQueryBuilder.build(Query(table, columns.asJava, Optional.ofNullable(sql.orNull),
      Optional.ofNullable(where.orNull), Optional.ofNullable(rows.map(Int.box).orNull)))

  @Test def queryBuilderQuotesIdentifiersAndLiterals(): Unit = {
    val where = WhereColumn("NA\"ME", ComparisonOperator.EqualTo, expectedValueString = Optional.of("O'Brien"))
    assertEquals("""select "A""B","C" from "T""1" where "NA""ME" = 'O''Brien' limit 3""",
      build("T\"1", List(column("A\"B"), column("C")), Some(where), Some(3)))
    // A quote inside an identifier or literal is doubled. A row limit of 0 adds no limit clause.
    assertEquals("""select * from "T"""", build("T", Nil, None, Some(0)))
  }

  @Test def queryBuilderRendersEachValueKind(): Unit = {
    def where(value: WhereColumn) = build("T", Nil, Some(value), None)
    val op = ComparisonOperator.GreaterThanOrEqualTo
    // With both a long and a decimal set, the decimal is used and its scale kept (2.50).
    assertEquals("""select * from "T" where "C" >= 2.50""",
      where(WhereColumn("C", op, expectedValueLong = Optional.of(7L),
        expectedValueDecimal = Optional.of(new java.math.BigDecimal("2.50")))))
    // The timestamp's fields appear unpadded, month first.
    assertEquals("""select * from "T" where "C" >= '3/4/2021 5:6:7'""",
      where(WhereColumn("C", op, expectedValueTimeStamp = Optional.of(java.time.Instant.parse("2021-03-04T05:06:07Z").toEpochMilli))))
  }

  @Test def queryBuilderMergesIntoUserSql(): Unit = {
    val sql = Some("select * from PEOPLE where ID > 0 or ID < 0")
    assertEquals("select * from PEOPLE where ID > 0 or ID < 0 limit 5", build("", Nil, None, Some(5), sql))
    val where = WhereColumn("SCORE", ComparisonOperator.GreaterThan, expectedValueLong = Optional.of(2L))
    // Once a where column is merged in, the SQL is re-rendered with uppercase keywords. The
    // query's own LIMIT 1 stays, and the requested 5 is not added.
    assertEquals("""SELECT * FROM PEOPLE WHERE "SCORE" > 2 LIMIT 1""",
      build("", Nil, Some(where), Some(5), Some("select * from PEOPLE limit 1")))
  }

  @Test def typesMappingRejectsAnUnmappedId(): Unit = {
    assertEquals("Types mapping: typeId 1 (CHAR) is not mapped",
      assertThrows(classOf[Exception], () => JDBCTypesMapping(Types.CHAR)).getMessage)
  }

  @Test def messagesMapperPicksGroupsByZeroBasedIndexKeepsTheirTextAndSkipsFailingMappers(): Unit = {
    val mapper = new MessagesMapper(MessagesMappingJson(Some(List(
      MessageMatch("(a+)(b+)", "&1-&0 &5"),
      MessageMatch("(a+)(b+)", "&1-&0"),
      MessageMatch("price (\\S+)", "costs &0")))))
    // The first mapper refers to &5, a group that does not exist, so it is skipped. The second
    // gives group 1 ("bb"), a dash, then group 0 ("aa").
    assertEquals(Some("bb-aa"), mapper.getMappedConnectorMessage("xaabbx"))
    // "$1\x" is copied literally, not read as a replacement reference.
    assertEquals(Some("costs $1\\x"), mapper.getMappedConnectorMessage("price $1\\x"))
    assertEquals(None, mapper.getMappedConnectorMessage("xyz"))
  }
}
