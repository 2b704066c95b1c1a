/*
 * Calls RunTask directly with a fixed run id and the no-op progress bar, so the license gate the
 * command applies is never reached. It then reads the outputs back from that run's folder under
 * .moderne/run: the patch, the changed copy of the file and the gzipped data table.
 */
package io.moderne.cli.commands.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openrewrite.polyglot.NoopProgressBar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunTaskTest extends RunTestSupport {
    /**
     * Fixed so the run folder's path is known in advance.
     */
    private static final String RUN_ID = "20260101000000-test";

    @Test
    void recipeRunBehindTheGateWritesThePatch() throws Exception {
        // what the run command starts for each repository the license check let through
        new RunTask(dir.resolve("run.log"), null, repo, repo, RUN_ID, "file", repo.toString(), "", List.of("local"), null,
                new RunTask.RecipeRunInput("org.openrewrite.text.FindAndReplace", false),
                Map.of("find", "hello", "replace", "goodbye"), false, false,
                () -> null, () -> null, () -> null, null, null, null).run(new NoopProgressBar());

        Path runDir = repo.resolve(".moderne").resolve("run").resolve(RUN_ID);
        String patch = Files.readString(runDir.resolve("fix.patch"));
        assertTrue(patch.startsWith("diff --git a/hello.txt b/hello.txt\n"), patch);
        // The hunk header ends with the recipe's name instead of a context line, and the hunk
        // shows the single changed line.
        assertTrue(patch.endsWith("@@ -1 +1 @@ org.openrewrite.text.FindAndReplace\n-hello world\n+goodbye world\n"), patch);
        // The changed text is written under after-fenced; the repository's own hello.txt is only
        // checked through the patch.
        assertEquals("goodbye world\n", Files.readString(runDir.resolve("after-fenced").resolve("hello.txt")));
        assertTrue(Files.exists(runDir.resolve("datatables").resolve("org.openrewrite.table.SourcesFileResults.csv.gz")));
    }
}
