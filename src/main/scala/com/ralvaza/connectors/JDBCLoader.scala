/*
 * Adds each .jar file found directly in a folder to the system class loader's search path, and
 * parses a JSON description file into a ConnectorDescriptionJson.
 */
package com.ralvaza.connectors

import java.io.File

import org.json4s.NoTypeHints
import org.json4s.jackson.Serialization

object JDBCLoader {

  def loadDrivers(folderToLoadFrom: File) = {
    val files = folderToLoadFrom.listFiles()
    // listFiles gives null for a missing or unreadable folder; an empty folder yields an empty
    // array and loads nothing.
    if (files == null) {
      throw new Exception(s"No jar files in '$folderToLoadFrom' folder")
    }
    files.filter(_.getName.endsWith(".jar"))
      .foreach(f => addToClassPath(f.toURI.toURL))
  }

  def getDescription(descriptionFile: File): ConnectorDescriptionJson = {
    implicit val formats = Serialization.formats(NoTypeHints)
    val source = scala.io.Source.fromFile(descriptionFile)
    // The file is closed even if parsing throws.
    try org.json4s.jackson.Serialization.read[ConnectorDescriptionJson](source.mkString) finally source.close()
  }

  // addURL is not public, so it is opened by reflection to extend the system class loader
  private def addToClassPath(jarFileUrl: java.net.URL) = {
    val method = classOf[java.net.URLClassLoader].getDeclaredMethod("addURL", classOf[java.net.URL])
    method.setAccessible(true)
    method.invoke(ClassLoader.getSystemClassLoader(), jarFileUrl)
  }

}
