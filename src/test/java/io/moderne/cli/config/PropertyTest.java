/*
 * Checks properties stored in moderne.yml under a configuration root moved into the temporary
 * folder. The tests create fresh property objects to show that values come back from the stored
 * file. They also cover removal by setting null, precedence of repository over global over default
 * values, and the artifact store saved under one key per repository kind. Further cases are a
 * required property failing with its message and duration text checks. After each test the root
 * returns to DEFAULT_ROOT_DIR, not to whatever it was before.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PropertyTest {
    @TempDir
    Path home;

    @BeforeEach
    void useTempConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(home.resolve("cli"));
    }

    @AfterEach
    void restoreConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    @Test
    void valueSetIsReadBackByAFreshPropertyAndDeleteRemovesIt() {
        // Each call makes a new property object, so the reads below can only find the values
        // through the stored settings.
        new ObjectProperty<List<String>, List<String>>("maven.build.arguments").set(List.of("-DskipTests", "-Pci"));
        new StringProperty("java.selectedJdk").set("17");

        assertEquals(List.of("-DskipTests", "-Pci"), new ObjectProperty<List<String>, List<String>>("maven.build.arguments").get());
        assertEquals("17", new StringProperty("java.selectedJdk").get());
        assertTrue(Files.exists(home.resolve("cli/moderne.yml")));

        // Setting null removes the key instead of storing an empty value.
        new StringProperty("java.selectedJdk").set(null);
        new ObjectProperty<List<String>, List<String>>("maven.build.arguments").set(null);
        assertNull(new StringProperty("java.selectedJdk").get());
        // Nothing left to keep, so the settings file is gone.
        assertFalse(Files.exists(home.resolve("cli/moderne.yml")));
    }

    @Test
    void repositoryValueOverridesGlobalWhichOverridesDefault() throws Exception {
        Path repo = Files.createDirectories(home.resolve("repo"));
        RepositoryDirectory directory = new RepositoryDirectory(repo);
        // The default of 10 minutes is what get returns while no value is set anywhere.
        DurationProperty timeout = new DurationProperty("maven.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1));

        assertEquals(Duration.ofMinutes(10), timeout.get(directory));
        timeout.set(Duration.ofHours(2));
        assertEquals(Duration.ofHours(2), timeout.get(directory));
        // With true the repository value is saved; getLocalSaved below still returns it after the
        // next call.
        timeout.setLocal(Duration.ofHours(3), repo, true);
        assertEquals(Duration.ofHours(3), timeout.get(directory));
        // With false, the 4 hours take effect for get but are not saved, so getLocalSaved stays at
        // 3 hours.
        timeout.setLocal(Duration.ofHours(4), repo, false);
        assertEquals(Duration.ofHours(4), timeout.get(directory));
        assertEquals(Duration.ofHours(3), timeout.getLocalSaved(directory));
        // Without a repository, only the global value of 2 hours applies.
        assertEquals(Duration.ofHours(2), timeout.get());
    }

    @Test
    void artifactStoreKeepsEachKindUnderItsOwnKey() {
        RequiredProperty<ArtifactStore> store = RequiredProperty.require(new ArtifactStoreProperty("lsts.artifacts"), "none");
        store.set(new ArtifactStore(List.of(
                new ArtifactStore.S3(URI.create("s3://bucket/lsts"), "dev", "us-east-1", null, false),
                new ArtifactStore.Maven(URI.create("https://repo.example/maven"), "Basic dTpw", true)),
                home.resolve("volume")));

        ArtifactStore loaded = store.get();
        // Kinds load in a fixed order: Maven before S3.
        assertInstanceOf(ArtifactStore.Maven.class, loaded.getRepository());
        // Both kinds come back from their separate keys, and the volume path is kept alongside
        // them.
        assertEquals(2, loaded.getRepositories().size());
        assertEquals(home.resolve("volume"), loaded.getVolume());
        assertEquals("u", loaded.getRepository().toRemoteArtifactRepository().getUsername());

        // Emptying only the Maven key leaves the S3 entry, so the store is put together from one
        // key per kind.
        new MavenRepositoriesProperty("lsts.artifacts.maven").set(List.of());
        assertEquals(1, store.get().getRepositories().size());
        assertInstanceOf(ArtifactStore.S3.class, store.get().getRepository());
    }

    @Test
    void requiredPropertyFailsWithItsMessageWhenMissing() {
        // The fresh root has no tenant, so the required property reports absent and get throws.
        assertFalse(Tenant.CONFIGURED.isPresent());
        CommandException e = assertThrows(CommandException.class, Tenant.CONFIGURED::get);
        assertTrue(e.getMessage().contains("No Moderne tenant"));

        Tenant.CONFIGURED.set(new Tenant(URI.create("https://app.example"), URI.create("https://api.app.example"), "tok", false));
        // The authorization value is the token with a Bearer prefix; getApiToken returns the token
        // as given.
        assertEquals("Bearer tok", Tenant.CONFIGURED.get().getAuthorization());
        assertEquals("tok", Tenant.CONFIGURED.get().getApiToken());
    }

    @Test
    void durationOutsideRangeIsRejected() {
        DurationProperty timeout = new DurationProperty("run.timeout", Duration.ofMinutes(10), Duration.ofDays(1));
        // ISO-8601 text such as PT1H parses to one hour.
        assertEquals(Duration.ofHours(1), timeout.convert("duration", "PT1H"));
        // PT1M parses as one minute but is refused.
        assertThrows(CommandException.class, () -> timeout.convert("duration", "PT1M"));
        // Text not in ISO-8601 form, such as 1 hour, is refused rather than read.
        assertThrows(CommandException.class, () -> timeout.convert("duration", "1 hour"));
    }
}
