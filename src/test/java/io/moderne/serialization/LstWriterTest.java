package io.moderne.serialization;

import io.moderne.cli.parsing.Autodetections;
import io.moderne.serialization.v3.V3Reader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;
import org.openrewrite.marker.LstProvenance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class LstWriterTest {

    @Test
    void storeWrittenByBuildIsReadBackWithoutDeletedFiles(@TempDir Path dir) throws Exception {
        InMemoryExecutionContext ctx = new InMemoryExecutionContext(Throwable::printStackTrace);
        Stream<SourceFile> parsed = JavaParser.fromJavaVersion().build()
                .parse(ctx, "package p;\nclass A {\n    int n;\n}\n", "package p;\nclass B {}\n");
        StyleAccumulator styles = new StyleAccumulator();
        Path stepDir = dir.resolve("resources");
        try (LstWriter writer = LstWriter.create(3, dir, "1.0", "2.0", LstProvenance.Type.Cli)) {
            writer.write(new Autodetections(parsed).enableAll(), dir, stepDir, styles);
            writer.delete(Set.of("p/B.java"));
        }

        List<String> manifest = Files.readAllLines(stepDir.resolve("manifest.csv"));
        assertEquals(List.of("p/A.java,J.CompilationUnit,mod,1.0,4", "p/B.java,J.CompilationUnit,mod,1.0,2"), manifest);
        assertTrue(styles.build().stream().anyMatch(s -> s.getName().equals("org.openrewrite.java.Autodetect")));

        List<SourceFile> read = new V3Reader().read(dir).toList();
        assertEquals(1, read.size());
        assertEquals("package p;\nclass A {\n    int n;\n}\n", read.get(0).printAll());
        assertTrue(read.get(0).getMarkers().findFirst(LstProvenance.class).isPresent());
    }
}
