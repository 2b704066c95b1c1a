package io.moderne.cli.config;

/**
 * Native libraries shipped inside the program.
 */
public final class NativeArtifacts {
    private NativeArtifacts() {
    }

    /**
     * Extracts the zstd native library for this platform and points zstd-jni at it.
     */
    public static void configureZstdNativePath() {
        // Delegates entirely to ClasspathResource.
        ClasspathResource.configureZstdNativePath();
    }
}
