/*
 * Reads the scm.properties entry of an LST jar into an immutable value, and unpacks a jar into a
 * directory. load and extractTo each open the jar on their own and close it before returning, so
 * neither needs the other first; both wrap any IOException in an UncheckedIOException naming the
 * jar.
 */
package io.moderne.cli;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * An assembled LST jar and the coordinates from its scm.properties, which say what repository,
 * branch and change it was built from and under which group, artifact and version it is published.
 */
@Value
public class LstJarFile {
    Path location;
    @Nullable String cloneUrl;
    @Nullable String origin;
    @Nullable String path;
    @Nullable String branch;
    @Nullable String change;
    @Nullable String groupId;
    @Nullable String artifactId;
    @Nullable String version;

    /**
     * A jar without scm.properties still loads: every coordinate is then null, because
     * Properties.getProperty returns null for a missing key, and only location is always set.
     */
    public static LstJarFile load(Path jar) {
        Properties scm = new Properties();
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            JarEntry entry = jarFile.getJarEntry("scm.properties");
            if (entry != null) {
                try (InputStream is = jarFile.getInputStream(entry)) {
                    scm.load(is);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read LST jar " + jar, e);
        }
        return new LstJarFile(jar,
                scm.getProperty("cloneUrl"),
                scm.getProperty("origin"),
                scm.getProperty("path"),
                scm.getProperty("branch"),
                scm.getProperty("change"),
                scm.getProperty("groupId"),
                scm.getProperty("artifactId"),
                scm.getProperty("version"));
    }

    /**
     * Unpacks every entry of the jar into the directory, which is created if needed. Entries that
     * would land outside the directory are refused.
     */
    public static void extractTo(Path jar, Path dir) {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Path root = dir.toAbsolutePath().normalize();
            Files.createDirectories(root);
            for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // Resolving against the normalized absolute root and normalizing again lets the
                // startsWith check catch names such as "../x", which normalize to a path beside
                // root and abort the whole extraction, with earlier entries left on disk.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Jar entry " + entry.getName() + " is outside of " + root);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Parent folders are created for each file because a jar need not list a directory
                // entry before the files inside it, or at all.
                Files.createDirectories(target.getParent());
                try (InputStream is = jarFile.getInputStream(entry)) {
                    // REPLACE_EXISTING lets a second extraction into the same folder overwrite
                    // files instead of failing on the first one already there.
                    Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to extract LST jar " + jar, e);
        }
    }
}
