/*
 * Provides the edit, show and delete subcommands for the Atlas metrics setting, a single
 * AtlasSettings value holding an endpoint URL, a push interval and common tags. Edit validates the
 * interval and stores a complete value, show formats a stored value as lines of text, and delete
 * clears it. Each subcommand goes through the helpers inherited from GlobalConfigCommand.
 */
package io.moderne.cli.commands.config.metrics;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.AtlasSettingsProperties;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "atlas",
        header = "Configures Netflix Atlas metrics publishing.",
        description = """
                When configured, the CLI pushes metrics to an Atlas endpoint at a configurable interval. \
                Common tags are added to every metric.""",
        subcommands = {Atlas.Edit.class, Atlas.Show.class, Atlas.Delete.class}
)
public class Atlas extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures the Atlas metrics publishing endpoint.",
            description = "Sets the Atlas publish URL, push interval, and optional common tags."
    )
    public static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                description = "The Atlas publish endpoint URL (e.g., https://localhost:7101/api/publish/v2)."
        )
        String url;

        /**
         * Kept as text and parsed in run, so the ISO-8601 form is required: the default PT1M is
         * one minute and PT30S is thirty seconds, while a plain 1m is rejected.
         */
        @CommandLine.Option(
                names = "--interval",
                description = "How often to push metrics, as an ISO-8601 duration (default: ${DEFAULT-VALUE}).",
                defaultValue = "PT1M"
        )
        String interval;

        /**
         * Each repeated --tag adds one key=value entry; when no --tag is given the field stays
         * null, which run turns into an empty map.
         */
        @CommandLine.Option(
                names = "--tag",
                description = "Common tag as key=value. Repeatable (e.g., --tag stack=main --tag serverGroup=sg-1)."
        )
        @Nullable
        Map<String, String> tags;

        @Override
        public void run() {
            // Parsed before anything is printed or stored, so a malformed interval throws
            // DateTimeParseException and set is never reached.
            Duration duration = Duration.parse(interval);
            printAction("Configuring Atlas metrics publishing");
            set(AtlasSettingsProperties.ATLAS_SETTINGS,
                    new AtlasSettingsProperties.AtlasSettings(url, duration, tags != null ? tags : Collections.emptyMap()));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured Atlas metrics publishing settings.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving Atlas metrics configuration");
            show(AtlasSettingsProperties.ATLAS_SETTINGS,
                    "Atlas metrics publishing is not configured.\n" +
                            "  Run @|bold " + CommandName.get() + " config metrics atlas edit <url>|@ to configure.",
                    settings -> {
                        StringBuilder sb = new StringBuilder();
                        sb.append("URL: ").append(settings.url());
                        // The interval prints in Duration's ISO form, for example PT1M for the
                        // default.
                        sb.append("\nInterval: ").append(settings.interval());
                        // Tags are left out when the map is empty; otherwise they are joined as
                        // key=value pairs separated by commas, so stack=main and serverGroup=sg-1
                        // print as Tags: stack=main, serverGroup=sg-1, in the map's iteration
                        // order.
                        if (!settings.tags().isEmpty()) {
                            sb.append("\nTags: ").append(settings.tags().entrySet().stream()
                                    .map(e -> e.getKey() + "=" + e.getValue())
                                    .collect(Collectors.joining(", ")));
                        }
                        return sb.toString();
                    }
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes Atlas metrics publishing configuration.", description = """
            The CLI will no longer push metrics to Atlas.""")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing Atlas metrics configuration");
            // The second show message above is what appears after this clear, since no setting is
            // then present.
            clear(AtlasSettingsProperties.ATLAS_SETTINGS);
        }
    }
}
