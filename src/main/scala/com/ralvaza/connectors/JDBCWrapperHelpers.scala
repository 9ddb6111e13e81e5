/*
 * Helpers for a JDBC connector wrapper: they build and mask connection strings, read JSON config
 * files with fallbacks, map JSON strings to enum values and open a Marketo connection through
 * DriverManager. Connection strings are treated as "jdbc:provider:payload", where the payload is a
 * series of semicolon-separated key=value pairs. Both enrichConnectionString and
 * mangleConnectionString split the string that way. The config readers differ on failure:
 * getTablesConfig and getMessagesMappingConfig return defaults, while getDescriptionConfig and
 * getConfigPath throw ConnectorException. getConfigPath and getAuthPagesPaths resolve files
 * against the same working-folder system property.
 */
package com.ralvaza.connectors

import java.io.File
import java.nio.file.Paths
import com.ralvaza.connectors.exceptions.{ConnectionFailed, ConnectorException}
import org.apache.logging.log4j.LogManager
import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization

import scala.util.{Failure, Success, Try}
import scala.collection.JavaConversions._
import java.sql.DriverManager
import java.util

object JDBCWrapperHelpers {
  /**
   * Shared by every helper here; errors and masked connection strings are logged through it.
   */
  val logger = LogManager.getLogger

  def enrichConnectionString(originalConnectionString: String, rtk: Option[String] = None,
                             successPageFilePath: Option[String] = None,
                             failurePageFilePath: Option[String] = None): String = {
    originalConnectionString.split(":") match {
      case tokens if tokens.length >= 3 =>
        val jdbc = tokens(0)
        val provider = tokens(1)
        val payload = originalConnectionString.stripPrefix(s"${jdbc}:${provider}:")

        val rtkPart = rtk.map(r => s"RTK=$r;").getOrElse("")
        val authAdditionalParams =
          // This is a case-sensitive substring test, so a key spelled "oauthclientid" adds no
          // OAuth parameters.
          if (payload.contains("OAuthClientId")) {
            "InitiateOAuth=GETANDREFRESH;CallbackURL=http://localhost;"
          } else {
            ""
          }
        val successPageFilePart = successPageFilePath.map(path => s"OEMOAuthSuccess=${path}")
        val failurePageFilePart = failurePageFilePath.map(path => s"OEMOAuthFailure=${path}")
        // Other is produced only when both page paths are present; a single page adds nothing.
        // With "/p/s.html" and "/p/f.html" it yields
        // Other="OEMOAuthSuccess=/p/s.html;OEMOAuthFailure=/p/f.html";
        val otherPart =
          successPageFilePart.flatMap { first => failurePageFilePart.map(second => s"""Other="${first};${second}";""")}
            .getOrElse("")
        // RTK goes right after the provider, followed by the OAuth parameters, and the Other part
        // is appended directly to the payload. So the payload must end with ';' for Other to stay a
        // separate parameter.
        s"""${jdbc}:${provider}:$rtkPart$authAdditionalParams$payload$otherPart"""
      // A string with fewer than three tokens gives an empty result, not an exception, so callers
      // must check for "". The logged copy is masked.
      case _ =>
        logger.error(s"Provided connection string is invalid: ${mangleConnectionString(originalConnectionString)}")
        ""
    }
  }

  def jsonModel2Description(model: ConnectorDescriptionJson): ConnectorDescription = {
    val category = model.category match {
      case "File" => ConnectorCategory.File
      case "WebService" => ConnectorCategory.WebService
      case "Database" => ConnectorCategory.Database
      // Unknown or misspelled categories fall back to File without logging.
      case _ => ConnectorCategory.File
    }
    new ConnectorDescription(
      model.provider,
      model.displayName,
      model.version,
      model.isAccumulativeSupported.getOrElse(false),
      model.isLiveSupported.getOrElse(false),
      category
    )
  }

  def tableTypeStr2Obj(tableType: String): TableType = {
    tableType match {
      case "TABLE" => TableType.Table
      case "VIEW" => TableType.View
      // Matching is exact and case-sensitive, so "table" also falls back to View.
      case _ =>
        logger.error(s"Couldn't convert table type: ${tableType}. Fallback to VIEW")
        TableType.View
    }
  }

  def getTablesConfig(filePath: File): TablesConfig = {
    implicit val formats = Serialization.formats(NoTypeHints)

    Try {
      val source = scala.io.Source.fromFile(filePath)
      try Serialization.read[TablesConfig](source.mkString) finally source.close()
    } match {
      case Success(config: TablesConfig) => config
      // Any failure, such as a missing file or malformed JSON, yields an empty TablesConfig and is
      // logged only at info level.
      case Failure(_) =>
        logger.info("No tables configuration was provided")
        TablesConfig()
    }
  }

  def getTableSchemaWithoutColumns(connection: DatabaseConnection, databaseName: String,
                                   tableName: String, sql: String, fetchRelations: Boolean): TableSchema = {
    logger.info(s"[getTableSchema] table ${tableName}")

    // This is the method's only check; the schema returned has an empty schema name, no columns,
    // type View and empty optionals, whatever the table is.
    if (!connection.getSqlConnection.isPresent) {
      throw new ConnectionFailed("Connection is not established")
    }

    new TableSchema(databaseName, "", tableName, TableType.View, Nil,
      java.util.Optional.empty(), java.util.Optional.empty())
  }

  def accumColumnNameForTable(tableName: String, config: TablesConfig): Option[String] = {
    // Gives None when there is no accumulation section, when no entry's name exactly equals
    // tableName, or when that entry has no accumulateBy. Only the first matching entry counts.
    config.accumulation.flatMap( accumConf =>
      accumConf.find(c => c.name == tableName).flatMap { singleTableConf =>
        singleTableConf.accumulateBy
      }
    )
  }

  def getDescriptionConfig(configFilePath: File): ConnectorDescriptionJson = {
    Try {
      // load the connector's drivers from its lib folder, then register the JDBC class
      JDBCLoader.loadDrivers(new File(configFilePath.getParentFile, "lib"))
      val desc = JDBCLoader.getDescription(configFilePath)
      // Loading the class by name lets a JDBC driver register itself with DriverManager. A missing
      // class fails the whole Try.
      Class.forName(desc.jdbcClass)

      desc
    } match {
      case Success(desc) => desc
      // Every failure, from driver loading, description parsing or class lookup, is rethrown as
      // ConnectorException with the original cause attached.
      case Failure(e) =>
        val msg = s"Couldn't get connector description: ${e}"
        logger.error(msg)
        throw new ConnectorException(msg).initCause(e)
    }
  }

  def getMessagesMappingConfig(messageMappingFileName: String) = {
    implicit val formats = Serialization.formats(NoTypeHints)

    Try {
      // getConfigPath throws when the file is absent; that is caught below, so a missing file also
      // leads to the default mapping.
      val messageMappingFilePath = getConfigPath(messageMappingFileName)
      val source = scala.io.Source.fromFile(messageMappingFilePath)
      try Serialization.read[MessagesMappingJson](source.mkString) finally source.close()
    } match {
      case Success(msgMapping: MessagesMappingJson) => msgMapping
      case Failure(e) =>
        logger.warn(s"Use default Messages Mapping: ${e.getMessage}")
        MessagesMappingJson.getDefault
    }
  }

  def getConfigPath(configFileName: String): File = {
    val workingFolder = System.getProperty("com.ralvaza.connectors.jdbcwrapper.workingFolder")
    // The folder falls back to the process's current directory when the property is unset.
    val folder = if (workingFolder == null) "." else workingFolder
    val configFilePath = new File(folder, configFileName)
    if (configFilePath.exists()) {
      configFilePath
    } else {
      throw new ConnectorException(s"No ${configFileName} found")
    }
  }

  def getAuthPagesPaths(successPageFileName: String = "oemsuccess.html",
                        failurePageFileName: String = "oemfailure.html",
                        authFolder: String = "auth_pages"): (Option[String], Option[String]) = {
    val workingFolder = System.getProperty("com.ralvaza.connectors.jdbcwrapper.workingFolder")
    val folder = if (workingFolder == null) "." else workingFolder
    val pathToFiles =
      if (authFolder.nonEmpty) {
        // The path is made absolute only when authFolder is non-empty; with an empty authFolder,
        // "." stays relative, and so do the returned paths.
        Paths.get(folder).toAbsolutePath.resolve(authFolder)
      } else {
        Paths.get(folder)
      }
    val successPageFile = new File(pathToFiles.normalize().toString, successPageFileName)
    // Each page is checked on its own, so one may be Some while the other is None.
    val successPageFilePath = if (successPageFile.exists()) {
      Some(successPageFile.toString)
    } else {
      None
    }
    val failurePageFile = new File(pathToFiles.normalize().toString, failurePageFileName)
    val failurePageFilePath = if (failurePageFile.exists()) {
      Some(failurePageFile.toString)
    } else {
      None
    }
    (successPageFilePath, failurePageFilePath)
  }

  // masks the values of secret parameters in a connection string
  def mangleConnectionString(connectionString: String): String = {
    // Keys are lowercased before this lookup, so "Password" and "PASSWORD" are both masked.
    lazy val secretParams = Seq("oauthclientsecret", "rtk", "username", "password", "pass")

    def splitParameter(param: String): Option[(String, String)] = {
      // Only the first two pieces are kept: "Password=a=b" becomes "Password=***", and "Other=x=y"
      // becomes "Other=x;". A parameter without '=' is dropped entirely.
      val tokens = param.split("=")
      tokens.headOption.flatMap { key =>
        tokens.lift(1).map(value => (key, value))
      }
    }

    def concatEntries(keyValue: (String, String)): String = {
      s"${keyValue._1}=${keyValue._2};"
    }

    connectionString.split(":") match {
      case tokens if tokens.length >= 3 =>
        val jdbc = tokens(0)
        val provider = tokens(1)
        val payload = connectionString.stripPrefix(s"${jdbc}:${provider}:")
        // Every kept entry is re-emitted with a trailing ';'. A quoted value that contains ';' is
        // split apart here.
        val mangled = payload.split(";").map(splitParameter)
          .flatMap(_.map { keyValue =>
            if (secretParams.contains(keyValue._1.toLowerCase)) {
              (keyValue._1, "***")
            } else {
              (keyValue._1, keyValue._2)
            }
          }).map(concatEntries).mkString
        s"""${jdbc}:${provider}:$mangled"""
      // A malformed string is masked completely instead of being partly shown.
      case _ =>
        "***"
    }
  }

  def handleMarketoConnection(properties: util.Map[String, String], rtk: Option[String]): DatabaseConnection = {
    val schema = "REST"
    // The generic properties are reused: UserName carries the client id, ServiceId the secret, and
    // Password the REST endpoint.
    val clientId: String = getConnectionProperty("UserName", properties)
    val clientSecret: String = getConnectionProperty("ServiceId", properties)
    val restEndpoint: String = getConnectionProperty("Password", properties)
    // When rtk is None, "RTK=;" is still written.
    val url = s"jdbc:marketo:RTK=${rtk.getOrElse("")};" +
      s"Schema=${schema};OAuthClientId=${clientId};" +
      s"OAuthClientSecret=${clientSecret};" +
      s"RESTEndpoint=${restEndpoint};"
    logger.info(s"    Connection url: ${mangleConnectionString(url)}")

    Try {
      DriverManager.getConnection(url)
    } match {
      case Success(connection) => new DatabaseConnection(connection)
      // Driver errors are wrapped in ConnectorException with the original cause.
      case Failure(e) => throw new ConnectorException("Error while getting connection").initCause(e)
    }
  }

  private def getConnectionProperty(name: String, properties: util.Map[String, String]): String = {
    // A property that is absent and one set to "" both count as not set and raise
    // ConnectionFailed.
    val value = properties.getOrElse(name, "")
    if (value.isEmpty) {
      throw new ConnectionFailed("Connection property is not set: " + name)
    }
    value
  }
}
