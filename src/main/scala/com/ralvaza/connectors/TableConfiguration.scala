/*
 * Immutable case classes holding table selection lists and per-table accumulation settings, with
 * no logic of their own.
 */
package com.ralvaza.connectors

case class SingleTableConfig(name: String, accumulateBy: Option[String])

case class AccumulationConfig(accumulation: List[SingleTableConfig])

/**
 * Every field defaults to None, so TablesConfig() with no arguments is valid.
 */
case class TablesConfig(includeOnlyList: Option[List[String]] = None,
                        excludeList: Option[List[String]] = None,
                        accumulation: Option[List[SingleTableConfig]] = None,
                        includeIfAvailable: Option[List[String]] = None)
