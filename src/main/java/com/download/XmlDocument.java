package com.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlDocument is an XML parser with a simple path based node search.<br>
 * <br>
 * When I load an XML file, I store the file content in {@link #document} attribute. The document is
 * loaded in RAM in order to query and modify it. If you want to get a copy of the text contained inside
 * the file, use {@link #toString()}.<br>
 *
 * @see Document
 */
public final class XmlDocument {
  private Document document;
  private XPathFactory xPathFactory;
  /**
   * XPath objects are not thread-safe. evaluateXPath, the only user, is synchronized on this
   * instance.
   */
  private XPath xPath;

  /**
   * Creates an empty XmlDocument object. Until any of the load() methods are called, all operations
   * will fail.
   */
  public XmlDocument() {
    // Instance created only for its side effects
    new XmlSetup();

    xPathFactory = XPathFactory.newInstance();
    xPath = xPathFactory.newXPath();
  }

  /**
   * Loads an input stream and parse it to XML. If the file is a valid XML document, it is stored in
   * {@link #document}. If errors happen during parsing, then document keep unloaded (null value).
   *
   * @param stream The Input Stream that will be parsed as an XML document.
   * @return True if the file has been read correctly. False otherwise.
   */
  public final boolean load(InputStream stream) {
    try {
      // Load the setting file
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // Comment nodes are dropped while parsing, so toString output never contains them.
      docFactory.setIgnoringComments(true);
      // Do not resolve external entities
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // If the parser does not support one of these features, setFeature throws and load returns
      // false.
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

      document = docBuilder.parse(stream);
    } catch (Exception e) {
      // A failed parse also discards any document loaded before.
      document = null;
      System.err.println("Error cargando fichero XML a partir de un stream: " + e.getMessage());
      return false; // End of function
    }

    return true;
  }

  /**
   * Loads the content of a file into the XML document to be parsed. Path of the file and the
   * schema are not checked to valid values.
   *
   * @param path
   * @return True if the file has been read correctly. False otherwise.
   */
  public final boolean loadFile(String path) {
    boolean success = false;

    try {
      // A missing file leaves the current document as it was, unlike a parse failure.
      success = load(new FileInputStream(new File(path)));
    } catch (FileNotFoundException e) {
      System.err.println("Archivo XML no encontrado: " + path);
    }

    return success;
  }

  /**
   * Loads an input stream and parse it to XML, and merge it with the document already present. If the
   * stream is a valid XML document, it is stored in {@link #document}. If errors happen during parsing,
   * then document keep unloaded (null value).
   * @param stream
   * @param path
   * @return True if the stream has been read correctly. False otherwise.
   */
  public final boolean mergeStream(InputStream stream, String path) {
    // If document does not exist, just load the file contained in the stream as the file.
    if (document == null)
      return load(stream);

    // Otherwise, parse the stream and merge it with the current document
    else {
      // Parse the stream populating an XmlDocument
      XmlDocument mergeDoc = new XmlDocument();
      // The incoming content is parsed into a separate document first, so a parse error leaves
      // this document untouched. When no document is loaded yet, path is ignored.
      if (!mergeDoc.load(stream))
        return false;

      // Merge document
      if (!mergeDocument(mergeDoc, path))
        return false;
    }

    return true;
  }

  /**
   * Pattern to match nodes with position:<br>
   * {@code nodeA[position]}<br>
   * <br>
   * Group 1 is the node name and group 2 the position.
   */
  private static String xPath_posPattern = "([^\\[\\]]+)\\[(\\d+)\\]";

  /**
   * Pattern to match node by attributes: <br>
   * {@code nodeA[@name="value"]}<br>
   * <br>
   * Group 1 is the node name, group 2 the attribute name and group 3 the attribute value.
   */
  private static String xPath_attrPattern = "([^\\[\\]]+)\\[@([0-9A-Za-z]+)=\"([^\"]+)\"\\]";

  /**
   * Merge the specified document within the current document. If there are elements in common, the
   * value of the source is used over the content in the target.
   * @param source XMLDocument to be merged over this document.
   * @param path Base Xpath used to start to merge nodes.
   * @return True if success. False otherwise.
   */
  private synchronized boolean mergeDocument(XmlDocument source, String path) {
    try {
      // Evaluate arguments
      if (path == null)
        path = "/LabConfig"; // By default merge everything

      // Get source base nodes
      List sourceList = source.selectNodes(path, null);
      if (sourceList == null) {
        System.err.println("[XMLDocument.mergeXML()] Ningún nodo encontrado para fusionar (" + path + ")");
        return false;
      }

      // Merge recursively all the nodes found
      int nMatching = 0;
      // Each matched element is merged under its id when it has one. Otherwise it uses its 1-based
      // count among matched elements, e.g. "/LabConfig[1]" or "/LabConfig[@id="x"]".
      for (int i = 0; i < sourceList.size(); i++) {
        // Get the source node
        Node sourceNode = (Node) sourceList.get(i);

        // Only works with ELEMENT_TYPE
        if (sourceNode.getNodeType() == Node.ELEMENT_NODE) {
          nMatching += 1;

          // Get node identifier if available
          String idValue = source.getAttribute(sourceNode, "id");

          // Merge subnodes
          mergeNode(sourceNode, path + "[" + (idValue == null ? nMatching : "@id=\"" + idValue + "\"") + "]");
        }
      }
    } catch (Exception e) {
      // Any exception, including the IllegalArgumentException selectNodes throws for an empty
      // path, makes the merge return false.
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Merge a source node within the current document in the specified destination path.
   * Both source and destination document should be Nodes.
   * @param sourceNode Node source to be merged.
   * @param path Destination node in the current document
   */
  private synchronized void mergeNode(Node sourceNode, String path) {
    if (sourceNode == null || path == null)
      return;

    // Search node
    List nodeList = selectNodes(path, null);

    // If node don't exist, add it
    if (nodeList == null || nodeList.size() == 0) {
      // With no target node, the whole source subtree is copied in, its merge attributes included.
      addNode(sourceNode, path);
      return;
    } else if (nodeList.size() > 1) {
      // A path that matches several targets merges nothing for this node or any of its children.
      System.err.println("[XMLDocument.mergeNode()] El XPath ha encontrado más de un nodo en el origen (" + path + ")");
      return;
    }
    Node targetNode = (Node) nodeList.get(0);

    // Loop through the source attributes
    boolean deleteNode = false;
    // Get attributes. If it is an element with no attributes, simply continue to the values
    NamedNodeMap attributes = sourceNode.getAttributes();
    if (attributes != null) {
      for (int i = 0; i < attributes.getLength(); i++) {
        Node attr = attributes.item(i);

        // id is never copied, because it is already encoded in the path. merge="ignore" skips this
        // node and its children. merge="remove" deletes the target. merge="removeAttributes=a;b"
        // strips a and b from the target. Any other attribute is copied over the target's.
        if (!attr.getNodeName().equals("id")) {
          // Check if there is a merge attribute
          if (attr.getNodeName().equals("merge") && attr.getNodeValue().equals("ignore")) {
            // If merge tag has value ignore, then ignore current node
            return;
          }
          // Check if node should be removed
          if (attr.getNodeName().equals("merge") && attr.getNodeValue().equals("remove")) {
            // If merge tag has value remove, then delete current node
            deleteNode = true;
            break;
          }
          // Check if attributes should be removed
          if (attr.getNodeName().equals("merge") && attr.getNodeValue().startsWith("removeAttributes")) {
            // Get attributes separated by ';'
            String[] removeAttr = attr.getNodeValue().split("=");
            if (removeAttr.length == 2 && targetNode.getAttributes() != null) {
              String[] attrList = removeAttr[1].split(";");
              for (String deleteAttr : attrList) {
                // Remove attributes, if they exist
                try {
                  targetNode.getAttributes().removeNamedItem(deleteAttr);
                } catch (Exception e) {}
              }
            }
            // Stops the attribute loop, so source attributes not yet visited are not copied.
            // Children are still merged.
            break;
          }

          // Add attribute to the target node
          ((Element) targetNode).setAttribute(attr.getNodeName(), attr.getNodeValue());

          // Include element content as the value of the element
          if (((Element) sourceNode).getElementsByTagName("*").getLength() == 0) {
            // Text is copied, trimmed, only for a leaf element that has at least one attribute
            // other than id. Otherwise the target keeps its text.
            String elementText = sourceNode.getTextContent();
            if (elementText != null && !elementText.isEmpty())
              ((Element) targetNode).setTextContent(elementText.trim());
          }
        }
      }
    }

    // If node should be removed, remove it. Otherwise, merge all its subelements into the target node
    if (deleteNode) {
      Node parent = targetNode.getParentNode();
      if (parent != null) {
        parent.removeChild(targetNode);
      }
      return;
    } else if (sourceNode.hasChildNodes()) {
      // Build a table containing the child nodes count (if any)
      HashMap nTags = new HashMap();
      // Merge all children
      NodeList nList = sourceNode.getChildNodes();
      // Each child element is addressed by its id if present. Otherwise it uses its 1-based count
      // among same-named siblings, e.g. the second <item> becomes path + "/item[2]". selectNodes
      // counts siblings the same way.
      for (int i = 0; i < nList.getLength(); i++) {
        Node cNode = nList.item(i);

        // Only parse no text and no comment elements
        if (cNode.getNodeType() == Node.ELEMENT_NODE) {
          // Get group name
          String group = cNode.getNodeName();

          // Increase group counter
          int groupCount = (Integer) nTags.getOrDefault(group, 0);
          groupCount += 1;

          // Get node identifier if available
          String idValue = null;
          try {
            // getNamedItem returns null when there is no id, and the resulting
            // NullPointerException leaves idValue null.
            idValue = cNode.getAttributes().getNamedItem("id").getNodeValue();
          } catch (Exception e) {
            // Ignore the error
          }

          // Merge subnodes
          mergeNode(cNode, path + "/" + cNode.getNodeName() + "["
              + (idValue == null ? String.valueOf(groupCount) : "@id=\"" + idValue + "\"") + "]");

          // Update count of tags found by current tag name
          nTags.put(group, groupCount);
        }
      }
    }
  }

  /**
   * Add a node within the document using {@link Document#appendChild(Node)}. The parent node is
   * found by removing the last part of the specified path.
   * @param node Node to be added to the document.
   * @param path Destination path of the node to be added.
   */
  private synchronized void addNode(Node node, String path) {
    try {
      // Import the node to own document
      Node importedNode = document.importNode(node, true);

      // Add the node to the parent
      // Search the parent path. We need to find the position now
      String parentPath = path.substring(0, path.lastIndexOf("/"));
      List parentList = selectNodes(parentPath, null);
      if (parentList != null && !parentList.isEmpty()) {
        ((Node) parentList.get(0)).appendChild(importedNode);
      } else {
        // If there was not a parent node, append it directly by the document root
        document.appendChild(importedNode);
      }
    } catch (Exception e) {
      System.err.println("[XMLDocument.addNode()] No se puede añadir el nodo " + node.toString());
      e.printStackTrace();
    }
  }

  /**
   * Gets the document object containing the xml file parsed.
   * @return A document object containing the loaded xml structure.
   */
  public final Document getDocument() {
    // The live DOM is returned, so changes made through it affect this object.
    return document;
  }

  /**
   * Evaluates an Xpath and returns the result as an object containing the data in the specified
   * reurnType. For example, if the Xpath selects a single node and returnType attribute is
   * NODE, then a single node is stored in the returned object.
   *
   * @param xPathString String nodes selector in XPath notation.
   * @param returnType Expected data type for the XPath result.
   * @return An object containing the data found by evaluating the returnType expression.
   */
  public final synchronized Object evaluateXPath(String xPathString, QName returnType) {
    if (document == null)
      return null;

    Object returnValue = null;
    try {
      // Create XPath expression object
      XPathExpression expr = xPath.compile(xPathString);

      // Evaluate if there is something specified by the XPath
      if (expr.evaluate(document, XPathConstants.NODE) != null) {
        // Evaluate with the requested return type
        returnValue = expr.evaluate(document, returnType);
      }
    } catch (Exception e) {
      // If there is any error, just exit. That is, it will return null
      returnValue = null;
    }

    return returnValue;
  }

  /**
   * Get attribute value within an XML document. If the attribute can not be found, it returns null.
   *
   * @param attributes Attributes from a node
   * @param name Name of the attribute to read its value
   * @return Value of the specified attribute. If attribute can not be found, it returns null.
   */
  private synchronized String getAttributeValue(NamedNodeMap attributes, String name) {
    if (attributes == null)
      return null;

    try {
      // getNamedItem returns null for a missing attribute, and the resulting NullPointerException
      // is turned into a null result.
      return attributes.getNamedItem(name).getNodeValue();
    } catch (NullPointerException e) {
      return null;
    }

  }

  /**
   * Get attribute value within an XML document. If the attribute can not be found, it returns null.
   *
   * @param node Node from where attributes will be read
   * @param name Name of the attribute to read its value
   * @return Value of the specified attribute. If attribute can not be found, it returns null.
   */
  public final String getAttribute(Node node, String name) {
    if (node == null)
      return null;

    NamedNodeMap attributes = node.getAttributes();
    return getAttributeValue(attributes, name);
  }

  /**
   * Get attribute value within an XML document. It returns the default value if the attribute do not exist.
   *
   * @see #getAttribute(Node, String)
   *
   * @param node Node from where the attribute will be read
   * @param name Name of the attribute to get the value
   * @param defaultValue Value to be returned if the attribute does not exist
   * @return Value of the specified attribute. If the attribute does not exist, the default value is
   *         returned.
   */
  public final String getAttributeOrDefault(Node node, String name, String defaultValue) {
    // node must not be null here.
    NamedNodeMap attributes = node.getAttributes();
    String attrValue = getAttributeValue(attributes, name);

    // If the attribute does not exist, return the default value
    if (attrValue == null)
      return defaultValue;

    return attrValue;
  }

  /**
   * Gets all attributes of a selected node.
   *
   * @param node Node from where attributes will be read
   * @return A map containing all attributes (key = attribute name, value = attribute value) of the
   *         specified Node
   */
  public final synchronized Map getAttributeMap(Node node) {
    // Keeps the order the NamedNodeMap reports.
    Map attrMap = new LinkedHashMap();
    if (node == null)
      return attrMap;

    // If there is no attributes, return an empty map
    NamedNodeMap attributes = node.getAttributes();
    if (attributes == null)
      return attrMap;

    // Loop through the attributes
    for (int i = 0; i < attributes.getLength(); i++) {
      Node attr = attributes.item(i);
      String key = attr.getNodeName();
      try {
        attrMap.put(key, attr.getNodeValue());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return attrMap;
  }

  /**
   * Return a list of all nodes that match the specified name.
   * @param name String name of the element to be returned its Nodes.
   * @return A list of Nodes with the specified name.
   */
  public final synchronized List getNodesByTagName(String name) {
    if (name == null) throw new IllegalArgumentException("Name can not be null.");
    else if (name.trim().isEmpty()) throw new IllegalArgumentException("Name can not be empty.");

    List nodes = new ArrayList();

    // Requires a loaded document. Matches elements at any depth, in document order.
    NodeList nList = document.getElementsByTagName(name);
    if (nList == null || nList.getLength() == 0)
      return nodes;

    for (int i = 0; i < nList.getLength(); i++) {
      nodes.add(nList.item(i));
    }

    return nodes;
  }

  /**
   * Gets the Node having the specified tag and with the specified id attribute value.
   * @param name String name of the element to be returned its Nodes.
   * @param id String value of the id attribute of the node to be found.
   * @return The new instance of {@link org.w3c.dom.Node}, null if not found.
   */
  public final synchronized Node findByTagAndId(String name, String id) {
    if (name.trim().isEmpty()) throw new IllegalArgumentException("Name can not be empty.");
    else if (id == null) throw new IllegalArgumentException("Id can not be null.");

    // Get all nodes matching the name.
    for (Object node : getNodesByTagName(name)) {
      Node curNode = (Node) node;

      // Check if the value of the 'id' attribute matches the specified Id.
      String thisId = getAttribute(curNode, "id");
      // The first match in document order wins. Elements without an id never match, because
      // equals(null) is false.
      if (id.equals(thisId)) {
        return curNode;
      }
    }

    // Nothing found.
    return null;
  }

  /**
   * Search nodes in the document by the specified XPath expression and return a list of the matching Nodes.<br>
   * Notes:<br>
   * This method does not use XPath engine, but a simpler version using methods from org.w3c.dom
   * libraries.<br>
   * <br>
   * To simplify XPath search, we allow only the following subset of Xpath pattern.<br>
   * There are only patterns:<br>
   * /nodeName<br>
   * /nodeName[pos]<br>
   * /nodeName[@id="x1"]<br>
   * <br>
   *
   * @param xPathString
   *            String nodes selector in XPath notation.
   * @param node
   *            Current node to search subnodes. If null, it starts searching from the document root node
   * @return A list of nodes found by the specified XPath expression. Empty list if not found.
   */
  public final synchronized List<Node> selectNodes(String xPathString, Node node) {
    if (document == null) throw new IllegalArgumentException("XML document is not loaded");
    else if (xPathString == null) throw new IllegalArgumentException("Path can not be null.");
    else if (xPathString.trim().isEmpty()) throw new IllegalArgumentException("Path can not be empty.");

    // If no node is specified, working node is the document root node
    if (node == null)
      node = document;

    // Leading, trailing and doubled '/' are ignored, and the search is relative to node. A path
    // made only of '/' has no segments and throws at remove(0).
    List nodeList = new ArrayList();

    // Separate nodes
    List nodes = new ArrayList(Arrays.asList(xPathString.split("/")));

    // Remove empty spaces
    nodes.removeAll(Collections.singleton(""));

    // Get first node
    String nodeName = (String) nodes.remove(0);

    // Parse node name to get the selector
    int nodePos = -1;
    String attrName = null;
    String attrValue = null;
    if (nodeName.matches(xPath_posPattern)) {
      // "item[2]" gives name "item" and position 2. Positions are 1-based, and [0] matches every
      // sibling with that name.
      nodePos = Integer.parseInt(nodeName.replaceAll(xPath_posPattern, "$2"));
      nodeName = nodeName.replaceAll(xPath_posPattern, "$1");
    } else if (nodeName.matches(xPath_attrPattern)) {
      // "item[@id="a1"]" gives name "item", attribute "id" and value "a1". Attribute names must be
      // alphanumeric, and values cannot contain '"'.
      attrName = nodeName.replaceAll(xPath_attrPattern, "$2");
      attrValue = nodeName.replaceAll(xPath_attrPattern, "$3");
      nodeName = nodeName.replaceAll(xPath_attrPattern, "$1");
    }

    // Get rest of nodes as a path to execute subsearches
    String newPath = "";
    for (Object part : nodes) {
      newPath += "/" + (String) part;
    }

    // Get all children of the specified node
    int count = 0;
    NodeList nList = node.getChildNodes();
    for (int i = 0; i < nList.getLength(); i++) {
      Node cNode = nList.item(i);

      // Process only element nodes
      if (cNode.getNodeType() != Node.ELEMENT_NODE)
        continue;

      // Compare node name
      if (cNode.getNodeName().equals(nodeName)) {
        count += 1;
        boolean foundNode = true;

        // Check if the node is in the specified position
        if (nodePos > 0) {
          // count includes siblings with the same name that fail the attribute test, matching how
          // mergeNode numbers children.
          foundNode &= (count == nodePos);
        }

        // Check if node has specified attributes
        if (attrName != null && attrValue != null) {
          String nodeAttrValue = getAttribute(cNode, attrName);
          foundNode &= attrValue.equals(nodeAttrValue);
        }

        // If the child Node math the previous selector, add it to the result as the matching node
        if (foundNode) {
          // If the path contains more sub-nodes, execute the subsearch
          if (!newPath.isEmpty())
            return selectNodes(newPath, cNode);

          // If we reach the end of the search tree, add the current node to the result
          else
            nodeList.add(cNode);
        }
      }
    }

    return nodeList;
  }

  /**
   * Search a node in the document by the specified XPath expression. Only the node specified by the ID
   * attribute is valid. If not found, then the system returns null.<br>
   * Notes:<br>
   * This method does not use XPath engine, but a simpler version using methods from org.w3c.dom
   * libraries.<br>
   * <br>
   * The path is a list of node names separated by '/'.<br>
   * <br>
   *
   * @param xPathString
   *            String nodes selector in XPath notation
   * @param id
   *            String with the Id to be checked when a sub-node is returned as matched Node
   * @param node
   *            Current node to search subnodes. If null, it starts searching from the document root node
   * @return The new instance of {@link Node}. If the specified node is not found or it does not match
   *         the specified Id, then the method returns null
   */
  public final synchronized Node findNodeInPath(String xPathString, String id, Node node) {
    if (document == null) throw new IllegalArgumentException("XML document is not loaded");
    else if (xPathString == null) throw new IllegalArgumentException("Path can not be null.");
    else if (xPathString.trim().isEmpty()) throw new IllegalArgumentException("Path can not be empty.");
    else if (id == null) throw new IllegalArgumentException("Id can not be null.");

    // If no node is specified, working node is the document root node
    if (node == null)
      node = document;

    // Separate nodes
    List nodes = new ArrayList(Arrays.asList(xPathString.split("/")));

    // Remove empty spaces
    nodes.removeAll(Collections.singleton(""));

    // Get first node
    String nodeName = (String) nodes.remove(0);

    // Get rest of nodes as a path to execute subsearches
    String newPath = "";
    for (Object part : nodes) {
      newPath += "/" + (String) part;
    }

    // Node to be returned
    Node rtNode = null;

    // Search nodes
    try {
      NodeList nList = node.getChildNodes();
      for (int i = 0; i < nList.getLength(); i++) {
        Node cNode = nList.item(i);

        // Skip missing items
        if (cNode == null) continue;

        // Compare name if it is an Element (not a text or any other kind of nodes)
        if (cNode.getNodeName().equals(nodeName) && cNode.getNodeType() == Node.ELEMENT_NODE) {
          // If our path tree has more possible matching, execute the search
          if (!newPath.isEmpty()) {
            // Intermediate segments are plain names without selectors, and only the first element
            // with that name is searched further.
            return findNodeInPath(newPath, id, cNode);
          }

          // If we reach the end of the search tree, then compare the ID attribute
          try {
            NamedNodeMap attrs = cNode.getAttributes();
            // Only the last segment is compared against id. A child with no id attribute throws
            // NullPointerException and is skipped.
            if (attrs.getNamedItem("id").getNodeValue().equals(id)) {
              rtNode = cNode;
              break;
            }
          } catch (NullPointerException e) {
            continue;
          }
        }
      }
    } catch (Exception e) {
      // Any other error is logged and null is returned.
      System.err.println("Error searching Node " + id + " in " + xPathString + " from " + node.toString());
    }

    return rtNode;
  }

  /**
   * Search for a Node by ID within the sub tree of a given Node.
   * @param node begin the search from this Node.
   * @param name Tag name of the node to be matched.
   * @param id Id of the Node to search. Null is not allowed.
   * @return A Node found its a descendant of node with the specified id attribute, {@code null} if not found.
   */
  public final synchronized Node findDescendantById(Node node, String name, String id) {
    // Check input parameters
    if (node == null) throw new IllegalArgumentException("Path can not be null.");
    if (id == null) throw new IllegalArgumentException("Id can not be null.");

    // Check if this node is that required
    if (node.getNodeName().equals(name)) {
      String thisId = getAttribute(node, "id");
      if (thisId != null && thisId.equals(id)) {
        return node;
      }
    }

    // Loop in descendants
    final NodeList children = node.getChildNodes();
    for (int index = 0; index < children.getLength(); ++index) {
      final Node child = children.item(index);
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // Execute the search of the best matching Node.
      final Node bestChildNode = findDescendantById(child, name, id);
      if (bestChildNode != null) {
        return bestChildNode;
      }
    }

    // Nothing found
    return null;
  }

  /**
   * Compare a object with this XmlDocument. It only checks if the other XmlDocument
   * object has the same content.<br>
   *
   * @return True if the object is an XmlDocument and its content is the same as this
   *         document. False otherwise.
   */
  @Override
  public final boolean equals(Object obj) {
    if (obj instanceof XmlDocument) {
      XmlDocument xmlDoc = (XmlDocument) obj;

      // They should have a valid document and should be equal
      return xmlDoc.document != null && document != null && xmlDoc.document.isEqualNode(document);
    }

    return false;
  }

  /**
   * Gets the loaded xml document serialized as indented text.
   *
   * @return String object containing the whole file
   */
  @Override
  public final String toString() {
    // Empty document
    if (document == null)
      return "";

    // Get the same xml content but with indentation
    String docString = document.toString();
    try {
      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transform = tf.newTransformer();
      // Indentation only adds whitespace to the output text, and the DOM itself is unchanged. The
      // default output also includes an XML declaration.
      transform.setOutputProperty(OutputKeys.INDENT, "yes");

      StringWriter writer = new StringWriter();
      transform.transform(new DOMSource(document), new StreamResult(writer));
      docString = writer.toString();
    } catch (TransformerException e) {
      // On failure the result falls back to Document.toString().
      e.printStackTrace();
    }

    return docString;
  }
}
