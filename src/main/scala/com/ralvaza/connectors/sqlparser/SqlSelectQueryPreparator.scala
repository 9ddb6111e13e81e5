package com.ralvaza.connectors.sqlparser

import net.sf.jsqlparser.expression.Parenthesis
import net.sf.jsqlparser.expression.operators.conditional.AndExpression
import net.sf.jsqlparser.parser.CCJSqlParserUtil
import net.sf.jsqlparser.statement.Statement
import net.sf.jsqlparser.statement.select.{PlainSelect, Select}

object SqlSelectQueryPreparator {

  /**
   * Adds the bare condition `where` to the SELECT's WHERE clause, after the existing condition with
   * AND. The existing condition is put in parentheses, so an OR in it keeps its meaning.
   */
  def prepareQuery(statement: Statement, where: String): String = {
    val select = statement.asInstanceOf[Select].getSelectBody.asInstanceOf[PlainSelect]
    val condition = CCJSqlParserUtil.parseCondExpression(where)
    select.setWhere(
      if (select.getWhere == null) condition
      else new AndExpression(new Parenthesis(select.getWhere), condition)
    )
    statement.toString
  }
}
