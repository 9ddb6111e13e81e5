/*
 * Holds one connector's description as parsed from JSON; the four Option fields may be absent.
 */
package com.ralvaza.connectors

case class ConnectorDescriptionJson(
  provider: String,
  displayName: String,
  version: String,
  category: String,
  jdbcClass: String,
  RTK: Option[String],
  isAccumulativeSupported: Option[Boolean],
  isLiveSupported: Option[Boolean],
  connectorArtifactName: Option[String] = None
)
