package com.download;

/**
 * Ajustes globales de los analizadores XML (JAXP) que usa {@link XmlDocument}: no se accede a DTD ni a
 * esquemas externos. Se aplican una sola vez, al cargar la clase, así que basta con crear una instancia.
 */
final class XmlSetup {
  static {
    // Solo si no se han fijado antes (por ejemplo con -D al arrancar)
    if (System.getProperty("javax.xml.accessExternalDTD") == null)
      System.setProperty("javax.xml.accessExternalDTD", "");
    // Each property is checked on its own, so one set at startup keeps its value while the other
    // still gets the default here.
    if (System.getProperty("javax.xml.accessExternalSchema") == null)
      System.setProperty("javax.xml.accessExternalSchema", "");
  }
}
