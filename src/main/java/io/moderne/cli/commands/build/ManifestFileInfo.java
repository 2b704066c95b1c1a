/*
 * Immutable record of a source file count and the names of files with parse errors.
 */
package io.moderne.cli.commands.build;

import java.util.List;

import lombok.Value;

@Value
class ManifestFileInfo {
    int sourceFileCount;
    List<String> filesWithParseErrors;
}
