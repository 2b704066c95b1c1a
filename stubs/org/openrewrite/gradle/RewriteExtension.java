/*
 * Stand-in for rewrite-gradle-plugin's org.openrewrite.gradle.RewriteExtension (the only plugin jar on
 * Maven Central, org.openrewrite:plugin:7.0.2, is built for OpenRewrite 8.43 and its parser does not
 * link against 8.89.0): the "rewrite" build extension with the settings the project parser reads.
 */
package org.openrewrite.gradle;

import java.util.ArrayList;
import java.util.List;

public class RewriteExtension {
    private final List<String> exclusions = new ArrayList<>();
    private int sizeThresholdMb = 10;

    /**
     * Glob patterns, relative to the root project directory, of files that are not parsed.
     */
    public List<String> getExclusions() {
        return exclusions;
    }

    public void exclusion(String... patterns) {
        exclusions.addAll(List.of(patterns));
    }

    /**
     * Non-source files larger than this are not parsed.
     */
    public int getSizeThresholdMb() {
        return sizeThresholdMb;
    }

    public void setSizeThresholdMb(int sizeThresholdMb) {
        this.sizeThresholdMb = sizeThresholdMb;
    }
}
