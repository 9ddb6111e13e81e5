/*
 * A JDBC-backed connector that reads its table, description and error-mapping configs when
 * constructed, opens a JDBC connection from the "Server" connection string, lists the tables it
 * shows, builds table schemas from driver metadata or from a custom SQL statement, and creates
 * data readers over generated queries. The mutable connectorState caches table types and visible
 * tables from getTablesList so getTableSchema can report table types; closeConnection resets that
 * cache. Most public operations run inside changeExceptionMessages, which rethrows failures with
 * messages rewritten through the error mapping.
 */
package com.ralvaza.connectors

import java.sql.{Connection, DriverManager, ResultSet, ResultSetMetaData}
import java.util
import java.util.Optional
import com.ralvaza.connectors.JDBCWrapperHelpers._
import com.ralvaza.connectors.exceptions._
import org.apache.commons.lang3.StringUtils
import org.apache.logging.log4j.LogManager
import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import scala.collection.JavaConversions._

class JDBCWrapper extends Connector {
  val logger = LogManager.getLogger()
  /**
   * Supplies the include, exclude and include-if-available lists used by getTablesList and the
   * accumulated column used in getTableSchema.
   */
  val tablesConfig = getTablesConfig(getConfigPath("tables.json"))
  val descriptionJson = getDescriptionConfig(getConfigPath("description.json"))

  /**
   * Vals initialise in declaration order, so this must follow descriptionJson.
   */
  private val description = jsonModel2Description(descriptionJson)
  logger.info("===================================================================")
  logger.info(s"API version: ${description.getVersion}")
  logger.info(s"Connector version: ${descriptionJson.connectorArtifactName.getOrElse("N/A")}")

  override def connectorId(): String = description.getDisplayName

  override def getDescription(): ConnectorDescription = description

  /**
   * The two optional paths are passed separately to enrichConnectionString on every
   * openConnection.
   */
  val authPages: (Option[String], Option[String]) = getAuthPagesPaths()

  override def openConnection(properties: util.Map[String, String]): DatabaseConnection = {
    changeExceptionMessages {
      logger.info("[openConnection]")
      // A missing or empty "Server" value sends the properties to handleMarketoConnection instead
      // of DriverManager.
      if (properties.getOrDefault("Server", "").isEmpty()) {
        logger.error(
          "(Ignore this message unless it's a Marketo connector) Connection string was not provided, parameters map is not supported"
        )
        handleMarketoConnection(properties, descriptionJson.RTK)
      } else {
        val connectionString = properties.get("Server").trim()
        val enrichedConnectionString =
          enrichConnectionString(connectionString, descriptionJson.RTK, authPages._1, authPages._2)
        // Only the mangled form of the enriched string is logged.
        logger.info(mangleConnectionString(enrichedConnectionString))
        Try(DriverManager.getConnection(enrichedConnectionString)) match {
          case Success(connection) => new DatabaseConnection(connection)
          case Failure(e) =>
            // The driver error is kept as the cause, so changeExceptionMessages can add its
            // message to the rewritten one.
            throw new ConnectionFailed("Error while getting connection").initCause(e)
        }
      }
    }
  }

  override def closeConnection(connection: DatabaseConnection): Unit = {
    changeExceptionMessages {
      logger.info("[closeConnection]")
      connection.close()
      // Clearing the cache makes the next connection list tables and table types again.
      connectorState = ConnectorState()
    }
  }

  override def getDbList(connection: DatabaseConnection): util.List[String] = {
    // One fixed database name is returned whatever the connection holds.
    Seq("Default")
  }

  override def getAllTableSchema(connection: DatabaseConnection,
                                 databaseName: String): util.List[TableSchema] = {
    changeExceptionMessages {
      logger.info("[getAllTableSchema]")
      // Schemas here carry no columns and no relations, and no custom SQL is passed.
      getTablesList(connection, databaseName).map(
        x => getTableSchemaWithoutColumns(connection, databaseName, x, "", fetchRelations = false)
      )
    }
  }

  /**
   * Returns the cached visible tables if present; otherwise it reads every table name and type
   * from the driver, filters them through tablesConfig, caches both results and returns the
   * filtered list.
   */
  def getTablesList(connection: DatabaseConnection, databaseName: String): util.List[String] = {
    logger.info("[getTablesList]")
    if (connection.getSqlConnection().isPresent()) {
      try {
        // The cache is used even for a different connection until closeConnection clears it.
        if (connectorState.visibleTables.isDefined) {
          return connectorState.visibleTables.get
        }
        val sqlConnection: Connection = connection.getSqlConnection().get()
        val tableMeta = sqlConnection.getMetaData()
        val resultSet = tableMeta.getTables(null, null, "%", null)
        val tablesTypes: mutable.HashMap[String, TableType] = new mutable.HashMap()
        while (resultSet.next()) {
          // Names are the map keys, so a table name that appears in several schemas keeps the type
          // from the last row read.
          tablesTypes(resultSet.getString("TABLE_NAME")) =
            tableTypeStr2Obj(resultSet.getString("TABLE_TYPE"))
        }
        resultSet.close()
        // A table counts as available when opening a reader and calling next does not throw; an
        // empty table, where next yields no row, still counts.
        def isTableAvailable(tableName: String) = Try({
          val reader = new JDBCDataReader(
            connection,
            s"""select * from "$tableName" limit 1"""
          )
          try reader.next() finally reader.close()
        }).isSuccess

        // With no include list configured, every discovered table passes the include filter.
        val includeList: List[String] = tablesConfig.includeOnlyList.getOrElse(tablesTypes.keys.toList)
        val excludeList: List[String] = tablesConfig.excludeList.getOrElse(List())
        val includeIfAvailable: List[String] = tablesConfig.includeIfAvailable.getOrElse(List())
        // Example: tables A, B, C, no include list, exclude list [B], includeIfAvailable [C] with
        // C's probe failing gives [A].
        val visibleTables: List[String] = tablesTypes.keys
          .filter(includeList.contains(_))
          .filter(!excludeList.contains(_))
          .filter(tableName =>
            if (includeIfAvailable.contains(tableName)) isTableAvailable(tableName) else true
          ).toList
        connectorState = connectorState.copy(
          tableTypes = Some(tablesTypes.toMap),
          visibleTables = Some(visibleTables)
        )
        seqAsJavaList(visibleTables)
      } catch {
        // Every failure here, including from the probe setup or the cache update, is reported as
        // InvalidSQL.
        case e: Throwable =>
          throw new InvalidSQL("Couldn't get tables list").initCause(e)
      }
    } else {
      throw new ConnectionFailed("Connection is not established")
    }
  }

  override def getTableSchema(connection: DatabaseConnection,
                              databaseName: String,
                              tableName: String,
                              sql: String,
                              fetchRelations: java.lang.Boolean): TableSchema = {
    logger.info(s"[getTableSchema] table $tableName")
    changeExceptionMessages {
      def buildSchema(columns: mutable.ListBuffer[ColumnSchema]): TableSchema = {
        val accumulatedColumn = accumColumnNameForTable(tableName, tablesConfig)
        new TableSchema(
          databaseName,
          "",
          tableName,
          connectorState.tableTypes.getOrElse(Map.empty).getOrElse(tableName, TableType.Table),
          columns,
          Optional.ofNullable(accumulatedColumn.orNull),
          Optional.empty()
        )
      }
      if (connection.getSqlConnection().isPresent()) {
        try {
          // Null or empty sql reads columns of the named table; any other text is treated as a
          // custom query.
          if (sql == null || sql.equals("")) {
            val sqlConnection: Connection = connection.getSqlConnection().get()
            val tableMeta = sqlConnection.getMetaData()

            // JDBC treats tableName as a LIKE pattern, so "_" or "%" in it can match other tables.
            val resultSet: ResultSet = tableMeta.getColumns(null, null, tableName, null)
            var columns = scala.collection.mutable.ListBuffer.empty[ColumnSchema]
            // Ordinals start at 0 and follow the order the driver returns columns in.
            var ordinal = 0
            while (resultSet.next()) {
              val columnSchema = new ColumnSchema(
                resultSet.getString("COLUMN_NAME"),
                ordinal,
                JDBCTypesMapping(resultSet.getInt("DATA_TYPE")),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
              )
              columns.append(columnSchema)
              ordinal += 1
            }
            resultSet.close()
            buildSchema(columns)
          } else {
            // Falls back to running the query with "top 0" when the driver gives no metadata for the statement
            logger.info("Retrieve schema for custom sql")
            val sqlConnection: Connection = connection.getSqlConnection().get()
            var statement = sqlConnection.prepareStatement(sql)
            var tableMeta: ResultSetMetaData = statement.getMetaData()
            if (tableMeta == null) {
              statement.close()
              val indexOfSelect = StringUtils.indexOfIgnoreCase(sql, "select")
              // Example: "SELECT a FROM t" gives index 0 and "select top 0 a FROM t"; with no
              // "select" in the text the index is -1 and the remainder starts at character 5.
              val sqlTop0 = "select top 0" + sql.substring(indexOfSelect + "select".length)
              logger.info(s"Couldn't get table metadata directly, executing sql: $sqlTop0")
              statement = sqlConnection.prepareStatement(sqlTop0)
              // This result set is not closed on its own; closing the statement below releases it.
              val resultSet = statement.executeQuery()
              tableMeta = resultSet.getMetaData()
            }
            val columns = scala.collection.mutable.ListBuffer.empty[ColumnSchema]
            var ordinal = 0
            // The statement closes once the columns are read, since closing it closes the
            // metadata's result set.
            try {
              // JDBC column indexes start at 1 while ordinals start at 0; labels are used so query
              // aliases become the column names.
              for (i <- 1 to tableMeta.getColumnCount) {
                val columnSchema = new ColumnSchema(
                  tableMeta.getColumnLabel(i),
                  ordinal,
                  JDBCTypesMapping(tableMeta.getColumnType(i)),
                  Optional.empty(),
                  Optional.empty(),
                  Optional.empty()
                )
                columns.append(columnSchema)
                ordinal += 1
              }
            } finally {
              statement.close()
            }
            buildSchema(columns)
          }
        } catch {
          case e: Throwable =>
            throw new InvalidSQL("Couldn't get table schema").initCause(e)
        }
      } else {
        throw new ConnectionFailed("Connection is not established")
      }
    }
  }

  override def createDataReader(connection: DatabaseConnection, query: Query): ConnectorDataReader = {
    logger.info(s"[createDataReader] Table: ${query.getTable}")
    changeExceptionMessages {
      // JDBCQueryBuilder turns the query into SQL text, which the reader then executes.
      val generatedQuery: String = JDBCQueryBuilder.build(query)
      logger.info(s"    generated query: $generatedQuery")
      new JDBCDataReader(connection, generatedQuery)
    }
  }

  /**
   * Holds what getTablesList learned for the current connection; a fresh instance means nothing is
   * cached.
   */
  private case class ConnectorState(tableTypes: Option[TableTypes] = None,
                                    tableSchemas: TableSchemas = Map.empty,
                                    visibleTables: Option[List[String]] = None)
  type TableTypes = Map[String, TableType]
  type TableSchemas = Map[String, TableSchema]
  /**
   * Replaced by getTablesList and closeConnection.
   */
  private var connectorState: ConnectorState = ConnectorState()

  // Rethrows failures with their messages rewritten through the error mapping
  private def changeExceptionMessages[T](expr: => T): T = {
    // Try catches only non-fatal throwables, so fatal errors pass through unchanged.
    Try {
      expr
    } match {
      case Success(value) => value
      case Failure(e) =>
        e match {
          // Cases are tried in order, so a type matched by an earlier case never reaches a later
          // one; each rethrow keeps the original's cause, not the original itself.
          case e: AuthorizationRequired =>
            throw new AuthorizationRequired(changeConnectorExceptionMessage(e))
              .initCause(e.getCause)
          case e: ConnectionFailed =>
            throw new ConnectionFailed(changeConnectorExceptionMessage(e))
              .initCause(e.getCause)
          case e: DatabaseNotFound =>
            throw new DatabaseNotFound(changeConnectorExceptionMessage(e))
              .initCause(e.getCause)
          case e: ConnectorException =>
            throw new ConnectorException(changeConnectorExceptionMessage(e))
              .initCause(e.getCause)
          case e: InvalidSQL =>
            throw new InvalidSQL(changeConnectorExceptionMessage(e)).initCause(e.getCause)
          case e: TableNotFound =>
            throw new TableNotFound(changeConnectorExceptionMessage(e)).initCause(e.getCause)
          // Any other throwable becomes a plain Exception whose message goes through the general
          // mapping rather than the connector one.
          case e: Throwable =>
            throw new Exception(changeExceptionMessage(e)).initCause(e.getCause)
        }
    }
  }

  /**
   * Example: "ConnectionFailed: Error while getting connection (cause: SQLException)".
   */
  private def getSimpleMessage[T <: Throwable](e: => T): String = {
    if (e.getCause == null) {
      s"${e.getClass.getSimpleName}: ${e.getMessage}"
    } else {
      s"${e.getClass.getSimpleName}: ${e.getMessage} (cause: ${e.getCause.getClass.getSimpleName})"
    }
  }

  private def getExplainedMessage[T <: Throwable](e: => T): String = {
    // Gives the cause's own message, or an empty string when there is no cause.
    if (e.getCause == null) "" else e.getCause.getMessage
  }

  private def changeConnectorExceptionMessage[T <: Throwable](e: => T): String = {
    val fullErrorMessage: String =
      // Example: "InvalidSQL: Couldn't get tables list (cause: SQLException): " followed by the
      // driver's message.
      getSimpleMessage(e) + ": " + getExplainedMessage(e)
    // With no mapping for the full text, that text is used as is.
    errorMessageMapper.getMappedConnectorMessage(fullErrorMessage).getOrElse(fullErrorMessage)
  }

  private def changeExceptionMessage[T <: Throwable](e: => T): String = {
    // Uses only the message itself, without class names or cause.
    val errorMessage = e.getMessage
    errorMessageMapper
      .getMappedMessage(errorMessage)
      .getOrElse(errorMessage)
  }

  /**
   * Loaded from error_mapping.json and wrapped by errorMessageMapper, which both rewrite helpers
   * consult.
   */
  private val errorMessageMappingJson = getMessagesMappingConfig("error_mapping.json")
  val errorMessageMapper = new MessagesMapper(errorMessageMappingJson)
}
