// Stand-in for the host program's connector exceptions, which no registry serves.
package com.ralvaza.connectors.exceptions

class AuthorizationRequired(message: String) extends Exception(message)
class ConnectionFailed(message: String) extends Exception(message)
class DatabaseNotFound(message: String) extends Exception(message)
class ConnectorException(message: String) extends Exception(message)
class InvalidSQL(message: String) extends Exception(message)
class TableNotFound(message: String) extends Exception(message)
