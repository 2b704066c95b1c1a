/*
 * Implements OpenRewrite's Maven POM cache on an H2 MVStore file, using four string-keyed maps
 * that hold JSON bytes: downloaded POMs, resolved POMs, repository metadata and normalized
 * repositories. Each put serializes its value with one shared Jackson mapper, and each get turns
 * the stored bytes back into the type, with an empty array standing for a value recorded as
 * absent. Instances share stores through two static maps, guarded by locking on STORES. The
 * constructor opens or reuses the store for a path and counts one user, and each instance must be
 * closed once so that the last one closes the file.
 */
package io.moderne.cli.maven;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.cache.MavenPomCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenMetadata;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;

/**
 * A {@link MavenPomCache} kept in an H2 MVStore file, so that downloaded POMs, resolved POMs and
 * Maven metadata survive from one build (and one process) to the next. Values are stored as JSON;
 * an empty value records that something is known to be absent. Every cache of one file in a
 * process uses the same open store.
 */
public class H2MvStorePomCache implements MavenPomCache, AutoCloseable {
    /**
     * This is written in place of a null value. Lookups tell it apart from a missing key by its
     * length of zero, which keeps "known absent" and "never fetched" distinct.
     */
    private static final byte[] ABSENT = new byte[0];

    private static final ObjectMapper MAPPER;

    static {
        // Properties-based creators, together with parameter names, let the mapper rebuild the
        // model types through their constructors. Unknown properties are skipped, so stored JSON
        // with extra fields still reads, and null fields are left out of the stored bytes.
        ObjectMapper m = JsonMapper.builder()
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .build()
                .registerModule(new ParameterNamesModule())
                .registerModule(new Jdk8Module())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Only fields are serialized and getters are ignored, so the JSON mirrors each object's
        // fields and no getter-derived value is written or expected back.
        MAPPER = m.setVisibility(m.getSerializationConfig().getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.ANY));
    }

    /**
     * The store open on each file in this process and its number of users: an open store locks its
     * file, so the caches of one file share one store, closed when its last user closes.
     */
    private static final Map<String, MVStore> STORES = new HashMap<>();
    /**
     * These counts are keyed by store rather than by path, so close() can find its entry from the
     * store it holds.
     */
    private static final Map<MVStore, Integer> USERS = new HashMap<>();

    private final MVStore store;
    private final MVMap<String, byte[]> poms;
    private final MVMap<String, byte[]> resolvedPoms;
    private final MVMap<String, byte[]> metadata;
    private final MVMap<String, byte[]> repositories;

    /**
     * The parent directories are created first so that the store can create its file. A bare file
     * name has no parent and is opened in the working directory.
     */
    public H2MvStorePomCache(Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        synchronized (STORES) {
            // The key is the absolute, normalized path. From the same working directory,
            // "cache.db" and "./x/../cache.db" therefore reach one shared store instead of opening
            // the file twice.
            this.store = STORES.computeIfAbsent(file.toAbsolutePath().normalize().toString(), fileName -> new MVStore.Builder()
                    .fileName(fileName)
                    .compress()
                    .open());
            // The count starts at 1 for a new store and rises by 1 for each further cache of the
            // same file.
            USERS.merge(store, 1, Integer::sum);
        }
        // openMap creates each named map on first use and returns the existing map afterwards, so
        // every cache on a shared store sees the same entries.
        this.poms = store.openMap("poms");
        this.resolvedPoms = store.openMap("resolvedPoms");
        this.metadata = store.openMap("mavenMetadata");
        this.repositories = store.openMap("normalizedRepositories");
    }

    @Override
    public @Nullable ResolvedPom getResolvedDependencyPom(ResolvedGroupArtifactVersion dependency) {
        byte[] value = resolvedPoms.get(dependency.toString());
        // Unlike the other getters, this one has no optional: a missing key and the absent marker
        // both give null.
        return value == null || value.length == 0 ? null : read(value, ResolvedPom.class);
    }

    @Override
    public void putResolvedDependencyPom(ResolvedGroupArtifactVersion dependency, ResolvedPom resolved) {
        resolvedPoms.put(dependency.toString(), write(resolved));
    }

    @Override
    public @Nullable Optional<MavenMetadata> getMavenMetadata(URI repo, GroupArtifactVersion gav) {
        // Metadata is keyed by repository URI and coordinates joined with "|", so the same
        // coordinates in two repositories are cached separately.
        return lookup(metadata, repo + "|" + gav, MavenMetadata.class);
    }

    @Override
    public void putMavenMetadata(URI repo, GroupArtifactVersion gav, @Nullable MavenMetadata mavenMetadata) {
        metadata.put(repo + "|" + gav, write(mavenMetadata));
    }

    @Override
    public @Nullable Optional<Pom> getPom(ResolvedGroupArtifactVersion gav) {
        return lookup(poms, key(gav), Pom.class);
    }

    @Override
    public void putPom(ResolvedGroupArtifactVersion gav, @Nullable Pom pom) {
        poms.put(key(gav), write(pom));
    }

    @Override
    public @Nullable Optional<MavenRepository> getNormalizedRepository(MavenRepository repository) {
        return lookup(repositories, repositoryKey(repository), MavenRepository.class);
    }

    @Override
    public void putNormalizedRepository(MavenRepository repository, @Nullable MavenRepository normalized) {
        repositories.put(repositoryKey(repository), write(normalized));
    }

    @Override
    public void close() {
        synchronized (STORES) {
            // merge returns the new count but does not drop the entry when it reaches 0, which is
            // why the explicit remove follows. The store is removed from STORES by value, because
            // only the store is held here, not its path key.
            if (USERS.merge(store, -1, Integer::sum) == 0) {
                USERS.remove(store);
                STORES.values().remove(store);
                store.close();
            }
        }
    }

    /**
     * @return null when nothing is cached, an empty optional when the value is known to be absent.
     */
    private static <T> @Nullable Optional<T> lookup(MVMap<String, byte[]> map, String key, Class<T> type) {
        byte[] value = map.get(key);
        if (value == null) {
            return null;
        }
        // Example: a key that was never put gives null, a key put with null gives
        // Optional.empty(), and any other bytes are read as the requested type.
        return value.length == 0 ? Optional.empty() : Optional.of(read(value, type));
    }

    private static String key(ResolvedGroupArtifactVersion gav) {
        // Prefixing the repository keeps a POM fetched from one repository apart from the same
        // coordinates fetched from another.
        return gav.getRepository() + "|" + gav;
    }

    private static String repositoryKey(MavenRepository repository) {
        // The key joins the id, the URI and the string forms of the release and snapshot settings.
        // Repositories that differ in any of these get separate normalized entries.
        return repository.getId() + "|" + repository.getUri() + "|" + repository.getReleases() + "|" + repository.getSnapshots();
    }

    private static byte[] write(@Nullable Object value) {
        if (value == null) {
            return ABSENT;
        }
        try {
            return MAPPER.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T read(byte[] value, Class<T> type) {
        try {
            // Jackson's checked IOException is wrapped, both here and in write, because the cache
            // methods declare no checked exceptions.
            return MAPPER.readValue(value, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
