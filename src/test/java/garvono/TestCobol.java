package garvono;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgNode;

/** Test inputs: the COBOL files under src/test/resources/cobol and small programs written inline. */
public final class TestCobol {

    public static final Path DIR = Path.of("src/test/resources/cobol");

    private TestCobol() {}

    /** The CPG of a resource file, free format, as TestRunner builds it. */
    public static CodePropertyGraph cpg(String resource) throws IOException {
        return new GarvonoEngine().addSourceFile(DIR.resolve(resource)).setFixedFormat(false).buildCpg();
    }

    /** A free-format program with the given working-storage and procedure lines, in a file. */
    public static Path write(Path dir, String programId, String workingStorage, String procedure)
            throws IOException {
        String source = "       IDENTIFICATION DIVISION.\n"
                + "       PROGRAM-ID. " + programId + ".\n"
                + "       DATA DIVISION.\n"
                + "       WORKING-STORAGE SECTION.\n"
                + workingStorage
                + "       PROCEDURE DIVISION.\n"
                + procedure;
        return Files.writeString(dir.resolve(programId + ".cbl"), source);
    }

    public static CodePropertyGraph cpg(Path dir, String programId, String workingStorage,
                                        String procedure) throws IOException {
        return new GarvonoEngine().addSourceFile(write(dir, programId, workingStorage, procedure))
                .setFixedFormat(false).buildCpg();
    }

    public static CpgNode paragraph(CodePropertyGraph cpg, String name) {
        return cpg.getParagraphsByName(name).get(0);
    }

    public static CpgNode dataItem(CodePropertyGraph cpg, String name) {
        return cpg.getDataItemsByName(name).get(0);
    }
}
