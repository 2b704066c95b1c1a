package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeBundleInstaller;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.fusesource.jansi.Ansi;
import org.openrewrite.maven.tree.GroupArtifactVersion;

/**
 * One install task per recipe JAR coordinate given to {@code config recipes jar install}. Any
 * failure, a malformed coordinate included, is recorded as a failure of this task instead of
 * ending the whole command.
 */
class JarInstallClosure implements ActionStep {
    private final Jar.Install owner;
    private final Path logPath;
    private final String gavStr;

    JarInstallClosure(Jar.Install owner, Path logPath, String gavStr) {
        this.owner = owner;
        this.logPath = logPath;
        this.gavStr = gavStr;
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        try {
            // Logged before parsing, so the raw coordinate reaches the log even when it turns out
            // to be malformed.
            LogUtils.logCommandInfo(logPath, new LogHeader(this, gavStr));
            GroupArtifactVersion gav = parseGav(gavStr);
            Jar.Install.checkGav(gav);
            try (MavenPomCacheUsageStatistics stats = MavenPomCacheUsageStatistics.global()) {
                // The requested version is also the version resolved, so LATEST or RELEASE is
                // resolved anew on each install.
                new RecipeBundleInstaller(logPath, null, gav.getGroupId() + ":" + gav.getArtifactId(),
                        gav.getVersion(), gav.getVersion(), stats).install(progressBar);
            }
            // Counted only after install returns without throwing.
            owner.installedCount.incrementAndGet();
            return progressBar.recordSuccess("Installed artifact");
        } catch (Throwable t) {
            LogUtils.logStackTrace(logPath, "Recipe artifact install failed with exception", t);
            return progressBar.recordFailed(CommandException.builder("Failed to install artifact").cause(t), logPath);
        }
    }

    /**
     * Accepts only a three part coordinate, e.g. org.openrewrite:rewrite-java:LATEST.
     */
    static GroupArtifactVersion parseGav(String gavStr) {
        // Example: "org.openrewrite:rewrite-java:LATEST" gives three parts. split drops trailing
        // empty parts, so "a:b:" gives two parts. "a::c" gives an empty middle part. Both are
        // rejected.
        String[] parts = gavStr.split(":");
        if (parts.length != 3 || parts[0].isBlank() || parts[1].isBlank() || parts[2].isBlank()) {
            // The stack is hidden for this usage error, and the bold markup is rendered as ANSI
            // styling.
            throw CommandException.builder(Ansi.ansi()
                            .render("The GAV parameter must be a three part coordinate like @|bold org.openrewrite:rewrite-java:LATEST|@")
                            .toString())
                    .showStack(false)
                    .build();
        }
        return new GroupArtifactVersion(parts[0], parts[1], parts[2]);
    }

    @Override
    public String getName() {
        // The raw coordinate names the task, even when it could not be parsed.
        return gavStr;
    }

    // Command info logged for a single recipe JAR install.
    static class LogHeader extends LinkedHashMap<String, Object> {
        private String gav;
        private JarInstallClosure owner;

        /**
         * The GAV is put into the map as soon as the object is built, so it can be logged without
         * further calls.
         */
        LogHeader(final JarInstallClosure owner, final String gavStr) {
            this.gav = gavStr;
            this.owner = owner;
            put("Recipe JAR", gav);
        }
    }
}
