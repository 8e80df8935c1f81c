/*
 * Builds the GOTODEMO graph through GarvonoEngine with an output directory, then reads back both
 * files the build writes: cpg.json with Jackson and cpg.graphml through CpgLoader. Node and edge
 * counts in each file must match the in-memory graph. The second test hands the same GraphML to
 * S1_SpaghettiCode, so that detector's findings come only from the exported file.
 */
package garvono.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import garvono.GarvonoEngine;
import garvono.TestCobol;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgNode;
import garvono.smells.CpgLoader;
import garvono.smells.S1_SpaghettiCode;
import garvono.smells.SmellReport1;

/** One graph through cpg.json and cpg.graphml, and S1_SpaghettiCode over the GraphML. */
class CpgExporterTest {

    @TempDir Path tmp;

    /**
     * Free-format parsing of GOTODEMO with output into tmp; the graph is returned so its counts
     * can be compared with the files.
     */
    private CodePropertyGraph export() throws Exception {
        return new GarvonoEngine().addSourceFile(TestCobol.DIR.resolve("GOTODEMO.cbl"))
                .setFixedFormat(false).setOutputDir(tmp).buildCpg();
    }

    @Test
    void exportsTheWholeGraphToJsonAndGraphMl() throws Exception {
        CodePropertyGraph cpg = export();

        JsonNode json = new ObjectMapper().readTree(tmp.resolve("cpg.json").toFile());
        assertEquals(cpg.nodeCount(), json.get("nodes").size());
        assertEquals(cpg.edgeCount(), json.get("edges").size());
        JsonNode root = json.get("nodes").get(0);
        // The root node comes first in the node array, and its id is the program name followed by
        // #ROOT.
        assertEquals("GOTODEMO#ROOT", root.get("id").asText());
        assertFalse(root.has("piiReason"), "null fields are left out");
        assertTrue(json.get("edges").findValuesAsText("type").contains("CFG_GOTO"));

        CpgLoader loader = new CpgLoader(tmp.resolve("cpg.graphml"));
        int nodes = 0;
        int edges = 0;
        // Looping over every node type and summing each node's outgoing edges counts every edge
        // once, at its source.
        for (CpgNode.NodeType type : CpgNode.NodeType.values()) {
            for (String id : loader.getNodesByType(type.name())) {
                nodes++;
                edges += loader.getOutgoingEdges(id).size();
            }
        }
        assertEquals(cpg.nodeCount(), nodes);
        assertEquals(cpg.edgeCount(), edges);
        // Index 1 is the second PARAGRAPH in loader order, which the next assertions show is
        // 200-ADD.
        String add = loader.getNodesByType("PARAGRAPH").get(1);
        assertEquals("200-ADD", loader.attr(add, "label"));
        // GraphML attributes come back as strings, so the line number is compared as text.
        assertEquals("23", loader.attr(add, "line"));
        assertEquals("GOTODEMO", loader.attr(add, "program"));
        // Two GO TO edges lead into 200-ADD; edges whose type does not start with CFG, such as AST
        // edges, are filtered out first.
        assertEquals(List.of("CFG_GOTO", "CFG_GOTO"), loader.getIncomingEdges(add).stream()
                .map(e -> e.get("type")).filter(t -> t.startsWith("CFG")).collect(Collectors.toList()));
    }

    @Test
    void spaghettiCodeReadsParagraphsWithTwoGoTosFromTheExport() throws Exception {
        export();
        // The detector takes only the loader, so it sees nothing but what the GraphML export
        // holds.
        List<SmellReport1> findings = new S1_SpaghettiCode(new CpgLoader(tmp.resolve("cpg.graphml"))).detect();

        // Only the two paragraphs that hold two GO TOs each are reported, in this order.
        assertEquals(List.of("100-START", "200-ADD"),
                findings.stream().map(SmellReport1::getLocation).collect(Collectors.toList()));
        SmellReport1 start = findings.get(0);
        assertEquals("GOTODEMO", start.getProgramName());
        assertEquals(18, start.getLine());
        assertTrue(start.getDetail().contains("2 GO TO statement(s) jumping to: 200-ADD, 900-DONE"),
                start.getDetail());
    }
}
