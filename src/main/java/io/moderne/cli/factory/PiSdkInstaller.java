package io.moderne.cli.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Extracts the Pi SDK bridge from bundled resources and installs its
 * Node.js dependencies. This keeps the CLI self-contained: no separate
 * {@code npm install} step is needed on the user's machine beyond
 * having Node.js available.
 *
 * <p>The bridge resources ({@code index.mjs}, {@code foreman.mjs}, {@code login.mjs},
 * {@code package.json}) and skill files are copied to a temporary directory,
 * and {@code npm install} runs there.</p>
 */
public class PiSdkInstaller {

    /**
     * Null until a first install succeeds; volatile so other threads see the published path,
     * though two racing callers may each install into their own temp directory.
     */
    private static volatile @Nullable Path cachedBridgeDir;

    /**
     * Copied from the classpath under /factory/pi-extension/; a missing resource is skipped
     * silently rather than failing the install.
     */
    private static final String[] RESOURCES = {"index.mjs", "foreman.mjs", "login.mjs", "package.json"};

    private static final String[] SKILL_DIRS = {"skills", "foreman-skills"};

    /**
     * Parallel to SKILL_DIRS by index: row i lists the files placed under SKILL_DIRS[i], so both
     * arrays must stay the same length and order.
     */
    private static final String[][] SKILL_FILES = {
            {
                    "skills/blocked-recovery.md",
                    "skills/read-before-modify.md",
                    "skills/scope-discipline.md",
                    "skills/adaptive-strategy.md",
                    "skills/cross-repo-observations.md"
            },
            {
                    "foreman-skills/investigation-workflow.md",
                    "foreman-skills/decision-support.md",
                    "foreman-skills/review-technician.md"
            }
    };

    /**
     * Returns the directory containing the Pi SDK bridge (with node_modules installed).
     * The directory is cached for the lifetime of the process.
     *
     * @param npmPath the npm binary to use for installation
     * @param log     a PrintWriter for progress output, or null
     * @return the bridge directory
     */
    public static Path ensureInstalled(Path npmPath, @Nullable PrintWriter log) throws IOException, InterruptedException {
        Path existing = cachedBridgeDir;
        // Reuses the cached directory only while node_modules is still present, so a temp cleanup
        // that removed it triggers a fresh extraction.
        if (existing != null && Files.isDirectory(existing.resolve("node_modules"))) {
            return existing;
        }

        // Each install gets a new temp directory; an earlier one is neither reused nor deleted.
        Path bridgeDir = Files.createTempDirectory("moderne-pi-bridge-");

        for (String resource : RESOURCES) {
            try (InputStream in = PiSdkInstaller.class.getResourceAsStream("/factory/pi-extension/" + resource)) {
                if (in != null) {
                    Files.copy(in, bridgeDir.resolve(resource));
                }
            }
        }

        for (int i = 0; i < SKILL_DIRS.length; i++) {
            Path skillsDir = bridgeDir.resolve(SKILL_DIRS[i]);
            Files.createDirectories(skillsDir);
            for (String skillFile : SKILL_FILES[i]) {
                try (InputStream in = PiSdkInstaller.class.getResourceAsStream("/factory/pi-extension/" + skillFile)) {
                    if (in != null) {
                        // Skill paths already carry their directory prefix, so they resolve
                        // against bridgeDir rather than skillsDir.
                        Files.copy(in, bridgeDir.resolve(skillFile));
                    }
                }
            }
        }

        if (log != null) {
            log.println("  Installing agent runtime...");
            log.flush();
        }

        ProcessBuilder pb = new ProcessBuilder(
                npmPath.toString(), "install",
                "--no-audit", "--no-fund", "--loglevel=error");
        pb.directory(bridgeDir.toFile());
        // Merges stderr into stdout so a single reader drains everything; reading only one stream
        // could leave npm blocked on a full pipe buffer.
        pb.redirectErrorStream(true);
        Process process = pb.start();

        String output;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Output is read fully before waitFor, so the child never stalls writing; the reduce
            // yields a leading newline that trim removes.
            output = reader.lines().reduce("", (a, b) -> a + "\n" + b).trim();
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // The combined npm output is included so the failure cause reaches the caller.
            throw new IOException("npm install failed (exit " + exitCode + "): " + output);
        }

        if (log != null) {
            log.println("  Agent runtime installed");
            log.flush();
        }

        // Published only after npm succeeds, so a failed install is retried on the next call.
        cachedBridgeDir = bridgeDir;
        return bridgeDir;
    }
}
