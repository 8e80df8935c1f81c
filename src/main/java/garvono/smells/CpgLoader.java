/*
 * Rebuilds a read-only, string-only view of a GraphML graph. The constructor parses the whole file
 * once with DOM. It then fills a node map, plus two edge indexes keyed by source and by target.
 * Every query after that reads only those maps. Data elements are named by the attr.name of their
 * key, so callers ask for "type" or "label" instead of the key ids n_type or e_label. Each edge
 * map is shared by both indexes.
 */
package garvono.smells;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an exported CPG ({@code cpg.graphml}, as CpgExporter writes it) and answers with plain
 * strings: node ids, node attributes and edges as maps with "type", "source", "target" and
 * "label".
 */
public class CpgLoader {

    /** Node id to its attributes (GraphML attr.name to value), in file order. */
    private final Map<String, Map<String, String>> nodes = new LinkedHashMap<>();
    /**
     * Only nodes with at least one outgoing edge have an entry; getOutgoingEdges covers the others
     * with an empty list. incoming works the same way for targets.
     */
    private final Map<String, List<Map<String, String>>> outgoing = new HashMap<>();
    private final Map<String, List<Map<String, String>>> incoming = new HashMap<>();

    public CpgLoader(Path graphMlFile) throws IOException {
        Document doc;
        try {
            // The default factory is not namespace-aware, so getElementsByTagName below matches
            // the plain tag names even under the GraphML default namespace.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(graphMlFile.toFile());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read GraphML " + graphMlFile + ": " + e.getMessage(), e);
        }

        Map<String, String> keyNames = new HashMap<>();
        // Builds the key-id to attr.name map; it must be complete before any data element is read.
        NodeList keys = doc.getElementsByTagName("key");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            keyNames.put(key.getAttribute("id"), key.getAttribute("attr.name"));
        }

        NodeList nodeElements = doc.getElementsByTagName("node");
        for (int i = 0; i < nodeElements.getLength(); i++) {
            Element node = (Element) nodeElements.item(i);
            // A repeated node id replaces the earlier attributes but keeps its first position in
            // the map.
            nodes.put(node.getAttribute("id"), readData(node, keyNames));
        }

        NodeList edgeElements = doc.getElementsByTagName("edge");
        for (int i = 0; i < edgeElements.getLength(); i++) {
            Element element = (Element) edgeElements.item(i);
            Map<String, String> edge = readData(element, keyNames);
            // source and target are put after the data values, so they win over any data attribute
            // of the same name.
            edge.put("source", element.getAttribute("source"));
            edge.put("target", element.getAttribute("target"));
            outgoing.computeIfAbsent(edge.get("source"), k -> new ArrayList<>()).add(edge);
            incoming.computeIfAbsent(edge.get("target"), k -> new ArrayList<>()).add(edge);
        }
    }

    /** Ids of the nodes whose "type" attribute equals {@code type}, in file order. */
    public List<String> getNodesByType(String type) {
        List<String> ids = new ArrayList<>();
        nodes.forEach((id, attrs) -> {
            // The type argument must not be null, because equals is called on it; a node without a
            // "type" attribute never matches.
            if (type.equals(attrs.get("type"))) ids.add(id);
        });
        return ids;
    }

    /** An attribute of a node, or null when the node or the attribute is absent. */
    public String attr(String id, String key) {
        Map<String, String> attrs = nodes.get(id);
        return attrs == null ? null : attrs.get(key);
    }

    public List<Map<String, String>> getIncomingEdges(String id) {
        // Returns the stored list itself, or an immutable empty list for an unknown id or a node
        // with no incoming edge.
        return incoming.getOrDefault(id, Collections.emptyList());
    }

    public List<Map<String, String>> getOutgoingEdges(String id) {
        return outgoing.getOrDefault(id, Collections.emptyList());
    }

    private static Map<String, String> readData(Element owner, Map<String, String> keyNames) {
        Map<String, String> values = new HashMap<>();
        NodeList data = owner.getElementsByTagName("data");
        for (int i = 0; i < data.getLength(); i++) {
            Element d = (Element) data.item(i);
            // A data key with no declared key element is stored under its raw key id; the value is
            // the element's full text content.
            values.put(keyNames.getOrDefault(d.getAttribute("key"), d.getAttribute("key")), d.getTextContent());
        }
        return values;
    }
}
