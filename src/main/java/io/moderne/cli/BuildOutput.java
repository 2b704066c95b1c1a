package io.moderne.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.lib.ObjectId;
import org.openrewrite.jgit.lib.Repository;
import org.openrewrite.jgit.storage.file.FileRepositoryBuilder;

/**
 * One finished build of a repository partition: its directory under {@code .moderne/build}, holding
 * the LST, the {@code scm.properties} written when the build finished and, for a downloaded LST,
 * {@code publish.properties} saying where it came from.
 */
public class BuildOutput {
    /**
     * The build's directory, which is also the root of its LST.
     */
    @Getter
    private final Path directory;

    /**
     * Loaded on first use and cached, so later edits to scm.properties are not seen by this
     * object.
     */
    private @Nullable Properties scm;

    public BuildOutput(Path directory) {
        this.directory = directory;
    }

    /**
     * @throws SlotMissingException when the build's directory is gone (cleaned since it was found).
     */
    public Path getLstRoot() {
        if (!Files.isDirectory(directory)) {
            throw new SlotMissingException(directory);
        }
        return directory;
    }

    public String getBuildId() {
        // Falls back to the directory name when scm.properties is absent or has no buildId.
        return scm().getProperty("buildId", directory.getFileName().toString());
    }

    /**
     * When the build finished, in milliseconds since the epoch.
     */
    public long getCreated() {
        // Missing or non-numeric values read as 0, as for every key read through longValue.
        return longValue("created");
    }

    /**
     * How long the build took, in milliseconds.
     */
    public long getCreatedTimeMs() {
        return longValue("createTimeMs");
    }

    /**
     * The commit the build was made from, if known.
     */
    public @Nullable String getChange() {
        return scm().getProperty("change");
    }

    public long getLineCount() {
        return longValue("lineCount");
    }

    public int getSourceFileCount() {
        // The cast keeps the low 32 bits, so a stored 4294967297 becomes 1.
        return (int) longValue("sourceFileCount");
    }

    /**
     * The e-mail addresses of those who committed to the repository in the days before the build.
     */
    public List<String> getCommitters() {
        String committers = scm().getProperty("committers", "");
        // Blank entries are dropped. For example, "a, ,b" gives [a, b], and a missing property
        // gives an empty list.
        return Arrays.stream(committers.split(",")).map(String::trim).filter(c -> !c.isEmpty()).toList();
    }

    /**
     * 2 unless the build says otherwise.
     */
    public int getLstFormatVersion() {
        try {
            // A non-numeric value such as "v3" also gives 2.
            return Integer.parseInt(scm().getProperty("lstFormatVersion", "2").trim());
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /**
     * Where the LST was downloaded from, or null for an LST built here.
     */
    public @Nullable URI getPublishedUri() {
        PublishInfo info = readPublishInfo();
        return info == null ? null : info.getUri();
    }

    public @Nullable PublishInfo readPublishInfo() {
        Path publish = directory.resolve("publish.properties");
        if (!Files.exists(publish)) {
            return null;
        }
        Properties p = load(publish);
        String uri = p.getProperty("remoteUri");
        if (uri == null) {
            return null;
        }
        String published = p.getProperty("published");
        // A malformed remoteUri or published value throws from URI.create or Instant.parse rather
        // than returning null.
        return new PublishInfo(URI.create(uri), published == null ? null : Instant.parse(published));
    }

    /**
     * Whether the repository's checked-out commit is still the one the LST was built from. A build
     * without a recorded commit, or outside a git repository, counts as up to date.
     */
    public boolean upToDate() {
        String change = getChange();
        Path gitRoot = RepositoryDirectory.findGitRoot(directory);
        if (change == null || gitRoot == null) {
            return true;
        }
        try (Repository repository = new FileRepositoryBuilder().setWorkTree(gitRoot.toFile()).findGitDir(gitRoot.toFile()).build()) {
            ObjectId head = repository.resolve("HEAD");
            // A repository with no commits has no HEAD and counts as up to date. The comparison is
            // on the full hex id, so an abbreviated change never matches.
            return head == null || head.getName().equals(change);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Holds a shared lock on the build, which keeps it from being replaced or deleted while its
     * LST is read.
     */
    public FileLockHandle lockShared() {
        // The lock file sits beside the directory, so "abc" is locked through "abc.lock", which
        // lies outside the build directory itself.
        return FileLockHandle.acquireShared(directory.resolveSibling(directory.getFileName() + ".lock"));
    }

    private long longValue(String key) {
        try {
            return Long.parseLong(scm().getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Synchronized so that concurrent first calls load the file once. If loading throws, scm stays
     * null and the next call tries again.
     */
    private synchronized Properties scm() {
        if (scm == null) {
            Path file = directory.resolve("scm.properties");
            scm = Files.exists(file) ? load(file) : new Properties();
        }
        return scm;
    }

    private static Properties load(Path file) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    @Value
    public static class PublishInfo {
        URI uri;
        @Nullable Instant published;
    }

    /**
     * The build that was to be read is no longer there.
     */
    public static class SlotMissingException extends RuntimeException {
        public SlotMissingException(Path directory) {
            super("No LST found at " + directory);
        }
    }
}
