/*
 * Serializes a project's detected source files into an output directory and records one
 * manifest.csv row per file. Each file first gets the common markers for the project, then has its
 * row appended through peek while the serializer consumes the stream, so rows exist only for files
 * the serializer actually pulls. Named styles and a project.properties file with weight and plugin
 * metadata are written after the trees, all while the manifest stays open.
 */
package io.moderne.cli.parsing;

import io.moderne.serialization.TreeSerializer;
import lombok.AllArgsConstructor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.openrewrite.marker.LstProvenance;
import org.openrewrite.style.NamedStyles;

@AllArgsConstructor
public class LstJarFileFragmentWriter {
    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type provenanceType;

    public void write(Autodetections sources, Path projectDir, Path output) throws IOException {
        CommonMarkers commonMarkers = new CommonMarkers(projectDir, cliVersion, astWriteVersion);
        // APPEND keeps rows from earlier calls into the same output directory instead of
        // overwriting them.
        try (BufferedWriter manifest = Files.newBufferedWriter(output.resolve("manifest.csv"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            TreeSerializer treeSerializer = TreeSerializer.builder().build();
            treeSerializer.write(
                    sources.detect()
                            .map(commonMarkers::addMarkers)
                            .peek(sourceFile -> {
                                try {
                                    // Row columns are path, source file type, plugin name, CLI
                                    // version and line count; backslashes become slashes, so
                                    // "src\main\A.java" is written as "src/main/A.java".
                                    manifest.write(String.format("%s,%s,%s,%s,%d\n",
                                            escape(sourceFile.getSourcePath().toString().replace('\\', '/')),
                                            getSourceFileType(sourceFile.getClass()),
                                            buildPluginName(), cliVersion, LineCounter.count(sourceFile)
                                    ));
                                } catch (IOException e) {
                                    // The lambda cannot throw a checked IOException, so it is
                                    // wrapped and propagates out of treeSerializer.write.
                                    throw new UncheckedIOException(e);
                                }

                            }),
                    output
            );
            for (NamedStyles namedStyles : sources.namedStyles()) {
                treeSerializer.writeStyles(namedStyles, output);
            }
            // Unlike the manifest, this file is opened with default options, so each call replaces
            // it.
            try (OutputStream os = Files.newOutputStream(output.resolve("project.properties"))) {
                Properties properties = new Properties();
                properties.put("weight", Long.toString(sources.getWeight()));
                properties.setProperty("buildPluginName", buildPluginName());
                properties.setProperty("buildPluginVersion", cliVersion);
                properties.setProperty("astWriteVersion", astWriteVersion);
                properties.store(os, null);
            }
        }
    }

    /**
     * Bazel and Cli share the name "mod"; any other provenance type throws, which aborts write.
     */
    private String buildPluginName() {
        switch (provenanceType) {
            case Gradle: return "modgradle";
            case Maven: return "modmaven";
            case Bazel:
            case Cli: return "mod";
            default: throw new UnsupportedOperationException("Not supported");
        }
    }

    // Simple name prefixed by the simple names of all enclosing classes
    private static String getSourceFileType(Class<?> sourceFile) {
        StringBuilder fqn = new StringBuilder(sourceFile.getSimpleName());
        // Outer.Middle.Leaf yields "Outer.Middle.Leaf"; local and anonymous classes are not member
        // classes, so they keep only their simple name.
        while (sourceFile.isMemberClass()) {
            final Class<?> enclosingClass = sourceFile.getEnclosingClass();
            fqn.insert(0, enclosingClass.getSimpleName() + ".");
            sourceFile = enclosingClass;
        }
        return fqn.toString();
    }

    private static String escape(String data) {
        // A value with a comma or quote is wrapped in double quotes with inner double quotes
        // doubled, so a"b,c becomes "a""b,c".
        if (data.contains(",") || data.contains("\"") || data.contains("'")) {
            data = data.replace("\"", "\"\"");
            return "\"" + data + "\"";
        }
        return data;
    }
}
