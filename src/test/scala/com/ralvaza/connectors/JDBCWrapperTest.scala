/*
 * Runs the connector's jobs against a named H2 in-memory database, in the order a host calls them:
 * build the wrapper from a working folder, open a connection, list tables, read a schema, read
 * rows, close. Each test builds a fresh JDBCWrapper from a new temporary folder holding its JSON
 * files. Dynamic proxies wrap JDBC objects so a test can record the statements and SQL the wrapper
 * uses, or hide metadata. Rows are read only through ConnectorDataReader.next and getValues.
 */
package com.ralvaza.connectors

import java.nio.file.{Files, Path}
import java.lang.reflect.Proxy
import java.sql.{Connection, DriverManager, PreparedStatement, Statement}
import java.util.Optional

import com.ralvaza.connectors.exceptions.{ConnectionFailed, ConnectorException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._
import scala.collection.mutable

/** The connector's jobs, run as the host runs them, on an H2 in-memory database. */
class JDBCWrapperTest {
  /**
   * DB_CLOSE_DELAY=-1 keeps the named database alive after its last connection closes, so the
   * connections the wrapper opens by this URL see the tables made here.
   */
  val url = "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1"
  val keeper = DriverManager.getConnection(url)
  // JUnit 5 makes a new instance for each test method by default, so this script runs before every
  // test; DROP ALL OBJECTS removes what an earlier test added, such as LATER. FORCE lets H2 create
  // BROKEN although MISSING does not exist.
  keeper.createStatement().execute(
    """DROP ALL OBJECTS;
      |CREATE TABLE PEOPLE(ID INT, NAME VARCHAR(50), SCORE DOUBLE);
      |INSERT INTO PEOPLE VALUES (1, 'Ann', 1.5), (2, 'Bob', 2.5), (3, 'Cid', 3.5), (4, 'Dan', 4.5);
      |CREATE TABLE ORDERS(ID BIGINT, CREATED TIMESTAMP);
      |CREATE TABLE SECRET(ID INT);
      |CREATE VIEW PEOPLE_VIEW AS SELECT ID, NAME FROM PEOPLE;
      |CREATE FORCE VIEW BROKEN AS SELECT * FROM MISSING;""".stripMargin)

  val description =
    """{"provider": "Ralvaza", "displayName": "H2 test", "version": "1.2", "category": "Database",
      | "jdbcClass": "org.h2.Driver", "isAccumulativeSupported": true}""".stripMargin
  /**
   * Expected listing, traced: the include list names six tables; excludeList drops SECRET; LATER
   * does not exist yet; BROKEN is not expected either. That leaves PEOPLE, ORDERS and PEOPLE_VIEW.
   */
  val tables =
    """{"includeOnlyList": ["PEOPLE", "ORDERS", "SECRET", "BROKEN", "PEOPLE_VIEW", "LATER"],
      | "excludeList": ["SECRET"], "includeIfAvailable": ["ORDERS", "BROKEN", "PEOPLE"],
      | "accumulation": [{"name": "ORDERS", "accumulateBy": "CREATED"}]}""".stripMargin

  /**
   * The folder property is JVM-wide and each call overwrites it, so the wrapper is built right
   * after it is set. The lib folder is created empty.
   */
  def connector(files: (String, String)*): JDBCWrapper = {
    val folder: Path = Files.createTempDirectory("connector")
    Files.createDirectory(folder.resolve("lib"))
    files.foreach { case (name, text) => Files.write(folder.resolve(name), text.getBytes("UTF-8")) }
    System.setProperty("com.ralvaza.connectors.jdbcwrapper.workingFolder", folder.toString)
    new JDBCWrapper
  }

  def h2Connector(): JDBCWrapper = connector("description.json" -> description, "tables.json" -> tables)

  /**
   * toMap keeps the last value when a key repeats.
   */
  def props(pairs: (String, String)*): java.util.Map[String, String] = pairs.toMap.asJava

  /**
   * Iterator.continually yields the same reader each time, and map runs lazily element by element,
   * so getValues is read before the following next call.
   */
  def rows(reader: ConnectorDataReader): List[List[Any]] =
    Iterator.continually(reader).takeWhile(_.next()).map(_.getValues().toList).toList

  /**
   * Calls whose (method name, arguments) the partial function matches are answered by it; every
   * other call is passed to the target by reflection.
   */
  def proxy[T](interface: Class[T], target: AnyRef)(handle: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    interface.cast(Proxy.newProxyInstance(getClass.getClassLoader, Array(interface), (_, method, args) =>
      handle.applyOrElse((method.getName, args), (_: Any) => method.invoke(target, args: _*))))

  @Test def loadsTheConnectorFromItsFolder(): Unit = {
    val wrapper = h2Connector()
    assertEquals("H2 test", wrapper.connectorId())
    val loaded = wrapper.getDescription()
    assertEquals(("1.2", ConnectorCategory.Database, true, false),
      (loaded.getVersion, loaded.category, loaded.isAccumulativeSupported, loaded.isLiveSupported))
    // Without description.json, construction fails with ConnectorException.
    assertThrows(classOf[ConnectorException], () => connector("tables.json" -> tables))
  }

  @Test def opensAConnectionFromServer(): Unit = {
    val wrapper = h2Connector()
    val connection = wrapper.openConnection(props("Server" -> url))
    assertEquals(List("Default"), wrapper.getDbList(connection).asScala.toList)
    // The Server property is used as the JDBC URL, and the driver's own message appears after a
    // fixed prefix.
    val e = assertThrows(classOf[ConnectionFailed], () => wrapper.openConnection(props("Server" -> "jdbc:none:x")))
    assertEquals("Error while getting connection: No suitable driver found for jdbc:none:x", e.getMessage)
  }

  @Test def opensAMarketoConnectionFromItsThreeProperties(): Unit = {
    val wrapper = h2Connector()
    val given = List("UserName" -> "id", "ServiceId" -> "secret", "Password" -> "https://rest")
    assertTrue(wrapper.openConnection(props(given: _*)).getSqlConnection().get().isValid(1))
    // given.tail drops the UserName pair, so the message names that missing property.
    val e = assertThrows(classOf[ConnectionFailed], () => wrapper.openConnection(props(given.tail: _*)))
    assertEquals("Connection property is not set: UserName: ", e.getMessage)
  }

  @Test def listsTheTablesThatTablesJsonLetsThrough(): Unit = {
    val wrapper = h2Connector()
    val h2 = wrapper.openConnection(props("Server" -> url)).getSqlConnection().get()
    val statements = mutable.ListBuffer[Statement]()
    // Every Statement the wrapper creates is kept, so that the next assertion can check it was
    // closed.
    val probed = proxy(classOf[Connection], h2) { case ("createStatement", _) =>
      statements += h2.createStatement()
      statements.last
    }
    val listed = wrapper.getAllTableSchema(new DatabaseConnection(probed), "Default").asScala
    assertEquals(Set("PEOPLE", "ORDERS", "PEOPLE_VIEW"), listed.map(_.tableName).toSet)
    assertEquals(List(true, true, true), statements.map(_.isClosed).toList)
  }

  /**
   * The table list is read first, as a host would read it. BIGINT is then expected to map to
   * BigInt and TIMESTAMP to Timestamp, with accumulateBy taken from tables.json.
   */
  @Test def readsATableSchema(): Unit = {
    val wrapper = h2Connector()
    val connection = wrapper.openConnection(props("Server" -> url))
    wrapper.getAllTableSchema(connection, "Default")
    val orders = wrapper.getTableSchema(connection, "Default", "ORDERS", "", false)
    assertEquals(List("ID" -> SqlDbType.BigInt, "CREATED" -> SqlDbType.Timestamp),
      orders.columns.asScala.map(c => c.name -> c.dataType).toList)
    assertEquals(Optional.of("CREATED"), orders.accumulateBy)
    assertEquals(TableType.View, wrapper.getTableSchema(connection, "Default", "PEOPLE_VIEW", "", false).tableType)
  }

  @Test def readsTheSchemaOfCustomSql(): Unit = {
    val wrapper = h2Connector()
    val connection = wrapper.openConnection(props("Server" -> url))
    val sql = "SELECT NAME as WHO, SCORE from PEOPLE"
    def columns(connection: DatabaseConnection) = wrapper.getTableSchema(connection, "Default", "q", sql, false)
      .columns.asScala.map(c => (c.name, c.ordinal, c.dataType)).toList
    // The alias WHO gives the column its name, and ordinals count from 0.
    assertEquals(List(("WHO", 0, SqlDbType.Text), ("SCORE", 1, SqlDbType.Float)), columns(connection))

    // A driver that gives no metadata for a prepared statement: the query runs as "select top 0".
    val h2 = connection.getSqlConnection().get()
    val prepared = mutable.ListBuffer[String]()
    // The pattern matches only the one-argument prepareStatement. It records each SQL text, and
    // the statements it returns give null metadata.
    val noMetadata = proxy(classOf[Connection], h2) { case ("prepareStatement", Array(statementSql: String)) =>
      prepared += statementSql
      proxy(classOf[PreparedStatement], h2.prepareStatement(statementSql)) { case ("getMetaData", _) => null }
    }
    assertEquals(columns(connection), columns(new DatabaseConnection(noMetadata)))
    // Traced: after the null metadata, a second statement is prepared with the leading SELECT
    // replaced by a lowercase "select top 0".
    assertEquals(List(sql, "select top 0 NAME as WHO, SCORE from PEOPLE"), prepared.toList)
  }

  @Test def readsRowsOfColumnsWithAWhereColumnAndALimit(): Unit = {
    val wrapper = h2Connector()
    val connection = wrapper.openConnection(props("Server" -> url))
    // subList(0, 2) keeps ID and NAME.
    val columns = wrapper.getTableSchema(connection, "Default", "PEOPLE", "", false).columns.subList(0, 2)
    val where = WhereColumn("SCORE", ComparisonOperator.GreaterThan,
      expectedValueDecimal = Optional.of(new java.math.BigDecimal("2.0")))
    val query = Query("PEOPLE", columns, Optional.empty(), Optional.of(where), Optional.of(2))
    val reader = wrapper.createDataReader(connection, query)
    // Traced: SCORE > 2.0 leaves Bob, Cid and Dan, and the limit of 2 keeps the first two.
    assertEquals(List(List(2, "Bob"), List(3, "Cid")), rows(reader))
    // The statement is expected to be closed once next has returned false.
    assertTrue(reader.asInstanceOf[JDBCDataReader].statement.isClosed)
  }

  @Test def readsRowsOfUserSqlWithTheWhereColumnAndLimitMergedIn(): Unit = {
    val wrapper = h2Connector()
    val connection = wrapper.openConnection(props("Server" -> url))
    val where = WhereColumn("ID", ComparisonOperator.LessThan, expectedValueLong = Optional.of(4L))
    val sql = "select ID from PEOPLE where ID > 2 or ID < 2 order by ID desc"
    val query = Query("q", java.util.Collections.emptyList(), Optional.of(sql), Optional.of(where), Optional.of(1))
    // Traced: the existing condition is parenthesized, giving (ID > 2 or ID < 2) AND ID < 4, which
    // matches 3 and 1. Ordered descending and limited to 1, that leaves 3. Without the
    // parentheses, AND would bind first and ID 4 would come first.
    assertEquals(List(List(3)), rows(wrapper.createDataReader(connection, query)))
  }

  @Test def closingTheConnectionDropsTheCachedTableList(): Unit = {
    val wrapper = h2Connector()
    def tableNames() = {
      val connection = wrapper.openConnection(props("Server" -> url))
      (connection, wrapper.getAllTableSchema(connection, "Default").asScala.map(_.tableName).toSet)
    }
    val (connection, before) = tableNames()
    // LATER is in the include list, but the second listing on a new connection still matches the
    // first.
    keeper.createStatement().execute("CREATE TABLE LATER(ID INT)")
    assertEquals(before, tableNames()._2)
    wrapper.closeConnection(connection)
    assertTrue(connection.getSqlConnection().get().isClosed)
    // Only after closeConnection does a new listing include LATER.
    assertEquals(before + "LATER", tableNames()._2)
  }

  @Test def rewritesErrorsThroughErrorMappingJson(): Unit = {
    val mapping =
      """{"connectorExceptionMessagePatterns": [
        |  {"matchRegEx": "No suitable driver found for (jdbc:[a-z]+)", "formatMessage": "No driver takes &0 URLs"}]}""".stripMargin
    val wrapper = connector("description.json" -> description, "tables.json" -> tables, "error_mapping.json" -> mapping)
    val e = assertThrows(classOf[ConnectionFailed], () => wrapper.openConnection(props("Server" -> "jdbc:none:x")))
    // Traced: group &0 is the first capture group, "jdbc:none", because [a-z]+ stops at the colon.
    assertEquals("No driver takes jdbc:none URLs", e.getMessage)
  }
}
