/*
 * Manages a list of type-to-glob mappings stored under ParserMappingsProperty.PARSERS. Add checks
 * the type against KNOWN_TYPES, then rewrites the list so that type has one entry holding its
 * globs joined by newlines. Show turns those newlines back into commas, and Delete filters one
 * type out or removes the whole property. The sorted known types also feed the parent's help
 * footer and picocli completion.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.KeyValue;
import io.moderne.cli.config.ParserMappingsProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "parsers",
        header = "Configure custom file-extension-to-parser mappings.",
        description = "Manages which file extensions are parsed by which parser type when building LSTs. "
                + "Supports resource/structural file types such as XML, JSON, and YAML. "
                + "File extensions for compiled language types (Java, Kotlin, etc.) are "
                + "enforced by their respective toolchains and cannot be customized here.",
        subcommands = {
                Parsers.Add.class,
                Parsers.Delete.class,
                Parsers.Show.class
        }
)
public class Parsers extends StandardCommand {

    // The footer is set on the usage message before super.run(), so it is already in place when
    // the inherited behavior runs. The types are sorted so the listing is stable.
    @Override
    public void run() {
        // Show footer listing supported types on every invocation of the parent command
        spec.commandLine().getCommandSpec().usageMessage()
                .footer("%nSupported types: " + ParserMappingsProperty.KNOWN_TYPES
                        .stream().sorted().collect(Collectors.joining(", ")));
        super.run();
    }

    /**
     * Picocli {@code completionCandidates} supplier listing the known types from
     * {@link ParserMappingsProperty#KNOWN_TYPES} in sorted order.
     */
    public static class SupportedTypes extends ArrayList<String> {
        public SupportedTypes() {
            // Takes a sorted copy of KNOWN_TYPES at construction, which picocli iterates to fill
            // ${COMPLETION-CANDIDATES} in Add's type description.
            super(ParserMappingsProperty.KNOWN_TYPES.stream().sorted().toList());
        }
    }

    @Command(name = "add",
            header = "Add a parser mapping for a file type.",
            description = "Associates glob patterns with a parser type so matching files are parsed accordingly."
    )
    public static class Add extends ConfigCommand {

        @Parameters(index = "0", completionCandidates = SupportedTypes.class,
                description = "The parser type. Supported: ${COMPLETION-CANDIDATES}.")
        String type;

        @Parameters(index = "1..*", arity = "1..*",
                description = "Glob patterns for files to parse with this type (e.g. **/*.mst **/*.xbind).")
        List<String> patterns;

        @Override
        public void run() {
            // An unknown type prints an error to the error stream and returns without touching the
            // configuration; no exception is thrown.
            if (!ParserMappingsProperty.KNOWN_TYPES.contains(type)) {
                spec.commandLine().getErr().println(
                        "Unknown parser type '" + type + "'. Known types: " +
                                ParserMappingsProperty.KNOWN_TYPES.stream().sorted().collect(Collectors.joining(", ")));
                return;
            }
            action("Configuring parser mapping for type '%s'".formatted(type));
            String pattern = String.join("\n", patterns);
            updateProperty(ParserMappingsProperty.PARSERS, parsers -> {
                List<KeyValue> mutable = new ArrayList<>();
                // A null current value means no mappings exist yet, so the new list starts empty.
                if (parsers != null) {
                    for (KeyValue kv: parsers) {
                        if (!kv.key().equals(type)) {
                            mutable.add(kv);
                        }
                    }
                }
                // Every earlier entry for this type was dropped above, so exactly one entry for it
                // remains and it is placed last. Re-adding a type replaces its globs rather than
                // merging them.
                mutable.add(new KeyValue(type, pattern));
                return mutable;
            });
        }
    }

    @Command(name = "show", header = "Displays configured parser mappings.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            action("Retrieving parser mappings");
            showProperty(ParserMappingsProperty.PARSERS,
                    "No parser mappings configured.",
                    (list) -> list.stream()
                            .map(kv -> kv.key() + ": " + kv.value().replace("\n", ", "))
                            .collect(Collectors.joining("\n")));
        }
    }

    @Command(name = "delete", header = "Removes configured parser mappings.")
    public static class Delete extends ConfigCommand {

        /**
         * With arity 0..1 the type may be omitted, leaving it null, which selects removal of every
         * mapping below.
         */
        @Parameters(index = "0", description = "Optional parser type to delete. If omitted, all mappings are removed.",
                arity = "0..1")
        @Nullable
        String type;

        @Override
        public void run() {
            if (type != null) {
                action("Removing parser mapping for type '%s'".formatted(type));
                updateProperty(ParserMappingsProperty.PARSERS, parsers -> {
                    if (parsers == null) return null;
                    List<KeyValue> mutable = new ArrayList<>();
                    for (KeyValue kv: parsers) {
                        if (!kv.key().equals(type)) {
                            mutable.add(kv);
                        }
                    }
                    // An emptied list is returned as null rather than as an empty list. Deleting a
                    // type with no entry just yields a copy of the same mappings.
                    return mutable.isEmpty() ? null : mutable;
                });
            } else {
                action("Removing all parser mappings");
                removeProperty(ParserMappingsProperty.PARSERS);
            }
        }
    }
}
