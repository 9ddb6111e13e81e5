/*
 * Holds regex-and-template pairs for rewriting messages, split into connector-exception patterns
 * and general patterns, both optional.
 */
package com.ralvaza.connectors

case class MessageMatch(matchRegEx: String,
                        formatMessage: String)

case class MessagesMappingJson(connectorExceptionMessagePatterns: Option[List[MessageMatch]] = None,
                               messagePatterns: Option[List[MessageMatch]] = None)
{
}

object MessagesMappingJson {

  /**
   * The default sets only connector-exception patterns, listing the one that matches a "(cause:
   * ...)" part before the general one.
   */
  def getDefault: MessagesMappingJson = {
    val predefinedWithCause = MessageMatch("([a-zA-Z]*: )([[a-zA-Z] '!]*)( \\(cause: [a-zA-Z]+\\): )(.*)",
      "&1: &3" )
    val predefinedWithoutCause = MessageMatch("([a-zA-Z]*: )(.*)", "&1")

    MessagesMappingJson(Option(
      List(predefinedWithCause, predefinedWithoutCause)
    ), None)
  }
}
