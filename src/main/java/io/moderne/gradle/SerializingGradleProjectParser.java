package io.moderne.gradle;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * A parser that runs inside a Gradle build and writes the LST of the build's projects to disk.
 * The Gradle side sees only this interface; the implementation lives in its own class loader.
 */
public interface SerializingGradleProjectParser {

    /**
     * Parses the build and writes its LST.
     *
     * @param astFilename The output directory for the LST, created when absent.
     * @param onError     Receives each parse failure; parsing goes on after it.
     */
    void writeAstFile(Path astFilename, Consumer<Throwable> onError);
}
