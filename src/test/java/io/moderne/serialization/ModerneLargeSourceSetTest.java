package io.moderne.serialization;

import io.moderne.cli.parsing.Autodetections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.LargeSourceSet;
import org.openrewrite.RecipeRun;
import org.openrewrite.RecipeScheduler;
import org.openrewrite.Result;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.AddLicenseHeader;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.marker.LstProvenance;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModerneLargeSourceSetTest {

    @Test
    void recipeRunOverBuiltLstEditsOnlyFilesPassingThePreconditions(@TempDir Path dir) throws Exception {
        // format 2: each build step's output directory holds its segments and detected styles
        try (LstWriter writer = LstWriter.create(2, dir, "1.0", "2.0", LstProvenance.Type.Cli)) {
            writer.write(new Autodetections(JavaParser.fromJavaVersion().build().parse(new InMemoryExecutionContext(),
                    "package p;\nimport java.util.List;\nclass A {\n    List<String> names;\n}\n",
                    "package p;\nclass B {\n}\n")).enableJava(), dir, dir.resolve("java"), null);
        }

        LargeSourceSet before = ModerneLargeSourceSet.builder(dir, dir.resolve("run"))
                .preconditionFilter(PreconditionFilter.usesType("java.util.List", false))
                .build();
        assertEquals(2, ((ModerneLargeSourceSet) before).getSourceFileCount());

        RecipeRun run = new RecipeScheduler().scheduleRun(new AddLicenseHeader("Licensed"), before,
                new InMemoryExecutionContext(), 3, 1);
        List<Result> results = run.getChangeset().getAllResults();
        assertEquals(1, results.size());
        assertEquals(List.of("org.openrewrite.java.Autodetect"), results.get(0).getBefore().getMarkers()
                .findAll(NamedStyles.class).stream().map(NamedStyles::getName).toList());
        assertEquals("/*\n * Licensed\n */\npackage p;\nimport java.util.List;\nclass A {\n    List<String> names;\n}\n",
                results.get(0).getAfter().printAll());
    }
}
