/*
 * Writes a CodePropertyGraph out in two formats, each method on its own, and neither changes the
 * graph. exportJson builds one map with "nodes" and "edges" and hands it to Jackson. exportGraphMl
 * streams XML with StAX: first one key element per attribute, then a directed graph with every
 * node and edge, each value in a data element. CpgLoader reads the GraphML back. It turns each key
 * id back into its attr.name, so a maintainer who renames an attr.name here changes the attribute
 * names that CpgLoader's callers look up.
 */
package garvono.io;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Writes a {@link CodePropertyGraph} to disk as JSON ({@code nodes} and {@code edges}) and as
 * GraphML, the file that {@code CpgLoader} reads back.
 */
public class CpgExporter {

    /**
     * Written as the default namespace on the root element, so every later element has no prefix.
     */
    private static final String GRAPHML_NS = "http://graphml.graphdrawing.org/xmlns";

    private final CodePropertyGraph cpg;

    public CpgExporter(CodePropertyGraph cpg) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    /** Nodes as Jackson serializes CpgNode; edges by the ids of their endpoints. */
    public void exportJson(Path file) throws IOException {
        // Each edge becomes a flat map that names its endpoints by node id. Each node therefore
        // appears only once, under "nodes"; the key order shown is the order Jackson writes.
        List<Map<String, Object>> edges = new ArrayList<>();
        for (CpgEdge e : cpg.getAllEdges()) {
            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("source", e.getSource().getId());
            edge.put("target", e.getTarget().getId());
            edge.put("type", e.getType().name());
            edge.put("label", e.getLabel());
            // Only the JSON carries the source line; the GraphML edges hold just type and label.
            edge.put("line", e.getSourceLine());
            edges.add(edge);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("nodes", cpg.getAllNodes());
        root.put("edges", edges);
        // INDENT_OUTPUT pretty-prints the file; writeValue creates the file or overwrites it.
        new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(file.toFile(), root);
    }

    /**
     * One GraphML key per attribute: node type, label (the node's name) and every property key
     * found on a node; edge type and label.
     */
    public void exportGraphMl(Path file) throws IOException {
        // Holds the union of property keys over all nodes, in first-seen order, so a key is
        // declared even if only one node has it.
        Set<String> propertyKeys = new LinkedHashSet<>();
        cpg.getAllNodes().forEach(n -> propertyKeys.addAll(n.getProperties().keySet()));
        propertyKeys.remove(CpgNode.PROP_NAME);   // exported as "label"

        // Try-with-resources closes the Writer, which also flushes it; xml.close() at the end
        // frees only the stream writer and does not close the Writer under it.
        try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("graphml");
            xml.writeDefaultNamespace(GRAPHML_NS);

            // Maps attribute name to GraphML key id, so a property "picType" gets the key id
            // "n_picType", and "type" gets "n_type".
            Map<String, String> nodeKeys = new LinkedHashMap<>();
            nodeKeys.put("type", "n_type");
            nodeKeys.put("label", "n_label");
            for (String key : propertyKeys) {
                nodeKeys.put(key, "n_" + key);
            }
            // All key declarations are written before the graph element, node keys first and then
            // the two edge keys.
            for (Map.Entry<String, String> k : nodeKeys.entrySet()) {
                writeKey(xml, k.getValue(), "node", k.getKey());
            }
            writeKey(xml, "e_type", "edge", "type");
            writeKey(xml, "e_label", "edge", "label");

            xml.writeStartElement("graph");
            xml.writeAttribute("id", "cpg");
            xml.writeAttribute("edgedefault", "directed");

            for (CpgNode node : cpg.getAllNodes()) {
                xml.writeStartElement("node");
                xml.writeAttribute("id", node.getId());
                writeData(xml, "n_type", node.getType().name());
                writeData(xml, "n_label", node.getName());
                // A node that lacks one of the collected keys gets null from getProperty, and
                // writeData then writes no data element for it; CpgLoader's attr returns null in
                // that case.
                for (String key : propertyKeys) {
                    writeData(xml, nodeKeys.get(key), node.getProperty(key));
                }
                xml.writeEndElement();
            }

            // Edges get ids of the form e0, e1, … in getAllEdges order; CpgLoader links edges by
            // source and target and does not read these ids.
            int edgeIndex = 0;
            for (CpgEdge edge : cpg.getAllEdges()) {
                xml.writeStartElement("edge");
                xml.writeAttribute("id", "e" + edgeIndex++);
                xml.writeAttribute("source", edge.getSource().getId());
                xml.writeAttribute("target", edge.getTarget().getId());
                writeData(xml, "e_type", edge.getType().name());
                writeData(xml, "e_label", edge.getLabel());
                xml.writeEndElement();
            }

            xml.writeEndElement(); // graph
            xml.writeEndElement(); // graphml
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            // StAX failures are rethrown as the method's IOException, with the original as the
            // cause.
            throw new IOException("GraphML export failed: " + e.getMessage(), e);
        }
    }

    /**
     * Every key is declared with attr.type string, so numbers and flags go out as text.
     */
    private static void writeKey(XMLStreamWriter xml, String id, String target, String name)
            throws XMLStreamException {
        xml.writeEmptyElement("key");
        xml.writeAttribute("id", id);
        xml.writeAttribute("for", target);
        xml.writeAttribute("attr.name", name);
        xml.writeAttribute("attr.type", "string");
    }

    /**
     * A null value writes nothing at all, so no empty data element appears; writeCharacters leaves
     * the escaping of the text to the stream writer.
     */
    private static void writeData(XMLStreamWriter xml, String key, String value)
            throws XMLStreamException {
        if (value == null) return;
        xml.writeStartElement("data");
        xml.writeAttribute("key", key);
        xml.writeCharacters(value);
        xml.writeEndElement();
    }
}
