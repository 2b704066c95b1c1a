package io.moderne.cli.commands.git.clone;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * One repository to clone, as listed by the deprecated clone commands, with the per-repository build
 * settings that come with it.
 */
@Value
public class CloneRepositoryRequest {
    /**
     * Written as the header row. cloneAll writes each row's fields in this same order, so the two
     * must change together.
     */
    private static final String[] HEADERS = {"cloneUrl", "alternateCloneUrl", "branch", "changeset", "java", "jvmOpts", "mavenArgs", "gradleArgs", "bazelRule"};

    @Nullable String cloneUrl;
    @Nullable String alternateCloneUrl;
    @Nullable String branch;
    @Nullable String changeset;
    @Nullable String java;
    @Nullable String jvmOpts;
    @Nullable String mavenArgs;
    @Nullable String gradleArgs;
    @Nullable String bazelRule;

    /**
     * Clones the repositories into the command's clone directory by writing them to a repos.csv there
     * and synchronizing that, as {@code git sync csv} does.
     *
     * @param save         whether per-repository settings are saved for later builds.
     * @param metadataOnly whether only metadata and LSTs are synchronized, without sources.
     */
    public static void cloneAll(List<CloneRepositoryRequest> repositories, CloneCommand command, CloneOptions cloneOptions,
                                boolean save, boolean metadataOnly) {
        // Each session writes its own file, for example
        // <cloneInto>/.moderne/clone/<sessionId>/repos.csv.
        Path csv = cloneOptions.cloneInto.resolve(".moderne").resolve("clone").resolve(command.sessionId).resolve("repos.csv");
        FileUtils.createDirectoriesIfNotExists(csv.getParent());
        try (Writer out = Files.newBufferedWriter(csv, StandardCharsets.UTF_8)) {
            CsvWriter writer = new CsvWriter(out, new CsvWriterSettings());
            writer.writeHeaders(HEADERS);
            for (CloneRepositoryRequest r : repositories) {
                // The cast passes the String array as the row itself, so each field becomes its
                // own column.
                writer.writeRow((Object[]) new String[]{r.cloneUrl, r.alternateCloneUrl, r.branch, r.changeset, r.java,
                        r.jvmOpts, r.mavenArgs, r.gradleArgs, r.bazelRule});
            }
            // Closing here flushes all rows before Csv reads the file below.
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // The first argument is the inverse of metadataOnly, so sources are cloned unless
        // metadataOnly is set. "tree:0" is a git partial-clone filter.
        io.moderne.cli.commands.git.sync.CloneOptions syncOptions = new io.moderne.cli.commands.git.sync.CloneOptions(
                !metadataOnly, true, null, "tree:0", null, false, save);
        // Runs synchronously and reads the finished file through its URI.
        io.moderne.cli.commands.git.sync.Csv.create(command.spec, cloneOptions.cloneInto, csv.toUri(), command.parallel,
                new TraceTags(), syncOptions, true, !command.shouldPrint()).run();
    }
}
