package com.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * INI file loader.<br>
 * <br>
 * Notes:<br>
 * When I load an INI file, I split its content into individual keys and values in order to queries to the
 * document run faster. However, I try to keep a copy of the original file content ({@link #text}). By this
 * way, I can get a copy of the ini file as text when needed, using {@link #toString()}.<br>
 *
 * @see XmlDocument
 */
public final class IniFile {
  /**
   * Raw content as last loaded, with every line ending normalised to \n. toString returns it
   * unchanged.
   */
  private String text = null;
  private boolean parseComments = true;
  /**
   * Maps each section name to a LinkedHashMap of key to value. Both levels keep the order in which
   * names first appear in the file.
   */
  private LinkedHashMap sections = new LinkedHashMap();

  /**
   * Creates an empty IniFile object.
   *
   */
  public IniFile() {}

  /**
   * Creates an IniFile object ready to use. The new object will be loaded with the contents of specified
   * file, whose file name is passed as argument.<br>
   * <br>
   * The encoding used to read the file is CP1252.
   *
   * @param filename The file name of the file which will be loaded in the new IniFile object.
   * @throws IOException if the file does not exists or it can not be read.
   */
  public IniFile(String filename) throws IOException {
    // Always reads as CP1252, and "Comments" values may span several lines because parseComments
    // keeps its default of true.
    loadFile(new File(filename), Charset.forName("Cp1252"));
  }

  /**
   * Creates an IniFile object ready to use. The new object will be loaded with the contents of specified
   * file, and parsed depending if comments should be parsed or not.
   *
   * @param file The file which will be loaded in the new {@link IniFile} object.
   * @param charset The characters coding of the file which will be loaded in the new {@link IniFile}
   *          object.
   * @param parseComments If true, the value of a "Comments" key continues over the following lines
   *          until the next section header.
   * @throws IOException if the file does not exists or it can not be read.
   */
  public IniFile(File file, Charset charset, boolean parseComments) throws IOException {
    this.parseComments = parseComments;
    loadFile(file, charset);
  }

  /**
   * Creates an IniFile object ready to use. The new object will be loaded from an input stream.
   *
   * @param stream The stream which will be used to load the ini file.
   * @param charset The characters coding of the file which will be loaded in the new {@link IniFile}
   *          object.
   * @throws IOException if the stream can not be read.
   */
  public IniFile(InputStream stream, Charset charset) throws IOException {
    // parseComments keeps its default of true here.
    loadStream(stream, charset);
  }

  /**
   * Reads the ini file from a file.
   *
   * @param file the file to read
   * @param charset the characters coding of the file
   * @throws IOException if the file does not exists or it can not be read
   *
   * @see #loadStream(InputStream, Charset)
   */
  private void loadFile(File file, Charset charset) throws IOException {
    loadStream(new FileInputStream(file), charset);
  }

  /**
   * Reads the ini file from an stream and parse it into an array of keys and values.
   *
   * @param stream the input stream containing the text of the ini file
   * @param charset the characters coding of the data
   * @throws IOException if the stream object can not be read
   *
   * @see #parse(String)
   */
  private void loadStream(InputStream stream, Charset charset) throws IOException {
    InputStreamReader isr = new InputStreamReader(stream, charset);
    BufferedReader reader = new BufferedReader(isr);

    // Read the file
    // Loop until it has read all the lines in the file
    String fileContent = "";
    String line; // One line of the file
    try {
      while ((line = reader.readLine()) != null) {
        // readLine strips \r\n or \n, so CRLF input is stored with \n, and a last line without a
        // terminator gains one.
        fileContent += line + "\n"; // The line is read without the separator, so add it
      }
    } finally {
      // Closing the reader also closes the stream that was passed in.
      reader.close();
    }

    parse(fileContent);
  }

  /**
   * Parses the content of an ini file into sections, keys and values.
   *
   * @param fileContent The whole content of the ini file, as a string. It is treated as an array of keys
   *          and values.
   */
  private void parse(String fileContent) {
    // Save a complete copy
    text = fileContent;

    // Any sections from an earlier parse are discarded.
    sections = new LinkedHashMap();

    String line; // Current line
    String section = null; // Current section loaded
    String[] lines = fileContent.split("\\r?\\n"); // Each instruction is in a line
    for (int i = 0; i < lines.length; i++) {
      line = lines[i];

      // Remove spaces before and trailing
      String lineTrim = line.trim();

      // Skip empty lines and comments lines
      if (lineTrim.length() == 0 || lineTrim.startsWith("#") || lineTrim.startsWith(";"))
        continue;

      // If it is a section, load its name
      if (line.startsWith("[")) {
        // If line end with ']' character, this is a section.
        if (lineTrim.endsWith("]") && (lineTrim.indexOf("]") == lineTrim.length() - 1)) {
          // Section name
          section = lineTrim.substring(1, lineTrim.length() - 1);
          // A header counts only if the trimmed line starts with '[' and its only ']' is the last
          // character, e.g. "[Main]" gives section "Main". A line like "[a]b]" resets the section,
          // and its keys are dropped until the next valid header.
          continue;
        } else {
          // Malformed section: keys are ignored until the next valid section
          section = null;
        }
      }

      // Divide key and value
      String[] keyAndValue = line.split("=", 2);
      // Keys before the first valid section are dropped. Only the first '=' splits, so "a=b=c"
      // stores key "a" with value "b=c". Neither side is trimmed, so "a = b" stores key "a " with
      // value " b".
      if (keyAndValue.length == 2 && section != null) {
        // This line contains a key=value
        String key = keyAndValue[0];
        String value = keyAndValue[1];

        // A "Comments" value may continue over several lines.
        // Value will end at line start with [ (that would mean load the new section).
        String newSection = null;
        // Lines that follow are appended raw, blank and '#' lines included, until a line that is
        // exactly "[...]" without trimming. That header becomes the current section, and the outer
        // loop resumes after it.
        if (parseComments && key.equals("Comments")) {
          // Load next lines until find a line starting with '['
          i += 1; // Skip current line
          while (i < lines.length && newSection == null) {
            String l = lines[i];
            if (l.startsWith("[") && l.endsWith("]")) {
              newSection = l.substring(1, l.length() - 1);
              break;
            } else {
              value += "\n" + l;
              i++;
            }
          }
        }

        // Store key and value
        LinkedHashMap keys = (LinkedHashMap) sections.get(section);
        // A map is only created once a key is stored, so a header with no keys never appears in
        // getSectionNames and getKeys returns null for it.
        if (keys == null) {
          keys = new LinkedHashMap();
          sections.put(section, keys);
        }
        // A repeated key overwrites the earlier value but keeps its first position. A repeated
        // section header adds keys to the same map.
        keys.put(key, value);

        // If new section found, store it for the next iterations
        if (newSection != null) {
          section = newSection;
        }
      }
    }
  }

  /**
   * Gets the iterator to iterate through all sections
   * @return Iterator of section names
   */
  public final Iterator getSectionNames() {
    return sections.keySet().iterator();
  }

  /**
   * Gets the iterator to iterate through all keys of a given section.<br>
   * If section to iterate does not exist, it returns null. If the section exist but has no keys,
   * the returned iterator throws a NoSuchElementException if {@link Iterator#next()} is called.
   *
   * @param section Name of the section to iterate through its keys.
   * @return Iterator of key names, null if section does not exist.
   */
  public final Iterator getKeys(String section) {
    LinkedHashMap keys = (LinkedHashMap) sections.get(section);
    if (keys != null)
      return keys.keySet().iterator();

    return null;
  }

  /**
   * Gets value of a specified key of a given section.<br>
   * Empty string has the same return as a key with no defined value.<br>
   *
   * @param section Name of the section to iterate through its keys.
   * @param key Name of the key to read.
   * @return Value of the key. Null if the section or the key does not exist.
   */
  public final String getValue(String section, String key) {
    LinkedHashMap keys = (LinkedHashMap) sections.get(section);
    if (keys == null)
      return null;
    return (String) keys.get(key);
  }

  /**
   * Gets value of a specified key of a given section.<br>
   * Empty string has the same return as a key with no defined value.<br>
   *
   * @param section Name of the section to iterate through its keys.
   * @param key Name of the key to read.
   * @param defaultValue Default value to return if value of the key is null or does not exist.
   * @return Value of the key. If the section does not exist or the key is not defined, the specified
   *         defaultValue is returned.
   */
  public final String getValueOrDefault(String section, String key, String defaultValue) {
    String value = getValue(section, key);
    // An empty value such as "a=" is returned as the empty string. Only a missing section or key
    // gives the default.
    if (value == null)
      return defaultValue;
    return value;
  }

  /**
   * Gets the whole content for the loaded ini file. It is the same as the ini file was opened using a
   * text editor.
   *
   * @return String object containing the whole file
   */
  @Override
  public final String toString() {
    // Null only when nothing was loaded, i.e. after the no-argument constructor.
    if (text != null)
      return text;

    return "";
  }
}
