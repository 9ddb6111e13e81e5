package com.ralvaza.connectors

import scala.util.matching.Regex

class MessagesMapper(messagesMappingJson: MessagesMappingJson) {

  // List of message mappings
  private val connectorMessagesMapping = getConnectorMessageMappers(messagesMappingJson)
  private val messagesMapping = getMessageMappers(messagesMappingJson)

  def getConnectorMessagesMapping = connectorMessagesMapping
  def getMessagesMapping = messagesMapping

  // Returns list mapping for connector exception messages
  private def getConnectorMessageMappers(messagesMappingJson: MessagesMappingJson): List[messageMapper] = {
    // Patterns compile once here. An invalid regex throws while the mapper is being built.
    messagesMappingJson.connectorExceptionMessagePatterns.getOrElse(List()).map(m => new messageMapper(m.matchRegEx.r, m.formatMessage))
  }

  // Returns list mapping for messages
  private def getMessageMappers(messagesMappingJson: MessagesMappingJson): List[messageMapper] = {
    if (messagesMappingJson.messagePatterns.isDefined) messagesMappingJson.messagePatterns.get.map(m => new messageMapper(m.matchRegEx.r, m.formatMessage)) else List[messageMapper]()
  }

  // class for mapping a message to the message (and translation) that will be sent
  class messageMapper(val matchRegEx: scala.util.matching.Regex, val formatMessage: String) {
    // Maps the message; "&N" in the format is replaced by the N-th matched group
    def mapMessage(oldMessage: String): Option[String] = {
      try {
        (matchRegEx findFirstMatchIn oldMessage) match {
          // "&N" picks subgroups(N), which is zero-based, so "&0" is the first capture group, not
          // the whole match. Only one digit is read, so "&12" becomes group 1 followed by "2". The
          // group's text is quoted, so a '$' or '\' in it is kept as it is.
          case Some(m) => Some("&([0-9])".r replaceAllIn(formatMessage, mat => Regex.quoteReplacement(m.subgroups(mat.subgroups.head.toInt))))
          case None => None
        }
      } catch {
        // An out-of-range "&N" or any other failure yields None, so the caller moves on to the
        // next mapper.
        case _: Throwable => None
      }
    }
  }

  def getMappedConnectorMessage(oldMessage: String): Option[String] = {
    // List order decides: the first mapper that matches wins. An empty list gives None.
    connectorMessagesMapping.flatMap{_.mapMessage(oldMessage)}.headOption
  }

  def getMappedMessage(oldMessage: String): Option[String] = {
    messagesMapping.flatMap{_.mapMessage(oldMessage)}.headOption
  }
}
