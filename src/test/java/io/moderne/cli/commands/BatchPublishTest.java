package io.moderne.cli.commands;

import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.commands.config.moderne.Moderne;
import io.moderne.stub.tenant.TenantStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code batch publish} runs the user's command in each repository and publishes the diff it prints
 * to the tenant's recipe run, keyed by run and repository.
 */
class BatchPublishTest extends ConfigTestSupport {

    @Test
    void patchReachesTheTenant() throws Exception {
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("a.yml"), "a: 1\n");
        // The origin URL equals the clone URL in repos.csv, and its host and path
        // (git.example.invalid/acme/res) reappear in the stored path below.
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://git.example.invalid/acme/res.git")).call();
        }
        // The script exits 0 without editing when given --version; otherwise sed replaces the
        // first 'a' on each line, turning "a: 1" into "b: 1", and git diff prints the change that
        // becomes the patch.
        Path fix = Files.writeString(home.resolve("fix.sh"), "#!/bin/sh\n[ \"$1\" = --version ] && exit 0\nsed -i s/a/b/ a.yml && git diff\n");
        assertTrue(fix.toFile().setExecutable(true));

        Path reposCsv = Files.writeString(home.resolve("repos.csv"), "cloneUrl,branch,org1\nhttps://git.example.invalid/acme/res.git,main,Acme\n");
        Path store = home.resolve("store");
        TenantStandIn tenant = new TenantStandIn(reposCsv, "s3cret", store);
        // The value start returns is used as the port; the argument is 0.
        String host = "http://localhost:" + tenant.start(0);
        try {
            run(new Moderne(), "edit", host, "--token", "s3cret");
            String out = run(new Batch(), "publish", home.resolve("work").toString(), "--recipe-run", "run 1",
                    "--recipe", "org.acme.Fix", "--recipe-name", "Fix a", "--recipe-description", "Replaces a", fix.toString());
            assertEquals(0, exitCode, out);
            assertTrue(out.contains("Published changes for 1 repository."), out);

            // The run name "run 1" shows up in the stored path as run.1, followed by the clone
            // URL's host and repository path.
            Path received = store.resolve("batch/run.1/git.example.invalid/acme/res");
            String patch = Files.readString(received.resolve("fix.patch"));
            assertTrue(patch.contains("-a: 1") && patch.contains("+b: 1"), patch);
            String fields = Files.readString(received.resolve("fields.json"));
            // The description is passed as "Replaces a" but stored as "Replaces a." with a
            // trailing period.
            assertTrue(fields.contains("\"recipeId\":\"org.acme.Fix\"") && fields.contains("\"__description\":\"Replaces a.\""), fields);
        } finally {
            tenant.stop();
        }
    }
}
