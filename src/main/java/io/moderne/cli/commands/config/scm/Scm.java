/*
 * Deprecated commands that list, add and remove the SCM configurations held in
 * GitRemoteParseService.scmConfigurations, with the Moderne sync group nested beside them. Add and
 * Remove each copy the current list into a new ArrayList, edit the copy, persist it through the
 * inherited saveConfigurations and echo the result. Show delegates to the inherited
 * showConfigurations instead. All three render through formatConfigurations, which Moderne.Sync
 * also uses, and Add and Remove turn the user's type word into a GitRemote.Service with
 * parseService.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.ScmConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.openrewrite.GitRemote;

import picocli.CommandLine;

@CommandLine.Command(name = "scm",
        header = "(DEPRECATED) Configures source code management.",
        description = "",
        descriptionHeading = " ",
        subcommands = {Moderne.class,
                Scm.Add.class,
                Scm.Remove.class,
                Scm.Show.class})
@Deprecated
public class Scm extends StandardCommand {

    @CommandLine.Command(name = "show",
            header = "(DEPRECATED) Displays the configured SCMs")
    public static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured SCMs");
            // Supplies the message for the empty case and formatConfigurations as the renderer for
            // a non-empty list.
            showConfigurations(GitRemoteParseService.scmConfigurations, "No SCM is configured.", Scm::formatConfigurations);
        }
    }

    @CommandLine.Command(name = "add", description = "(DEPRECATED) Add an SCM configuration")
    public static class Add extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", arity = "1", description = "The SCM type")
        String type;

        @CommandLine.Parameters(index = "1", arity = "1", description = "The primary SCM URL")
        String baseUrl;

        /**
         * Optional and repeatable; when the option is absent picocli leaves the field null, which
         * run handles below.
         */
        @CommandLine.Option(names = "--alternate-url", arity = "1..*", description = "Alternate SCM URLs")
        List<String> alternateUrls;

        @Override
        public void run() {
            printAction("Adding an SCM configuration.");

            List<URI> altUris = alternateUrls == null ? List.of() :
                    alternateUrls.stream().map(URI::create).toList();

            // Both URL strings go through URI.create, so malformed input fails here with an
            // IllegalArgumentException before anything is saved; an unknown type fails inside
            // parseService.
            ScmConfiguration configuration = new ScmConfiguration(URI.create(baseUrl), parseService(type), altUris);
            List<ScmConfiguration> configurations = new ArrayList<>();

            List<ScmConfiguration> existingScmConfigurations = GitRemoteParseService.scmConfigurations.get();
            // Null means nothing is configured yet, so the new entry becomes the only one.
            if (existingScmConfigurations != null) {
                for (ScmConfiguration scmConfiguration : existingScmConfigurations) {
                    // Entries for which matchesRemote holds against the new configuration are
                    // dropped with a notice instead of kept, so adding the same remote twice
                    // replaces it. All other entries keep their order, and the new entry is
                    // appended last.
                    if (scmConfiguration.matchesRemote(configuration)) {
                        spec.commandLine().getOut().println("Replacing existing " + scmConfiguration.getType() + " configuration: " + scmConfiguration.getBaseUrl());
                    } else {
                        configurations.add(scmConfiguration);
                    }
                }
            }
            configurations.add(configuration);
            saveConfigurations(GitRemoteParseService.scmConfigurations, configurations);
            spec.commandLine().getOut().println(Scm.formatConfigurations(configurations));
        }

    }

    @CommandLine.Command(name = "remove", description = "(DEPRECATED) Remove an SCM configuration by type and URL")
    public static class Remove extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", arity = "1")
        String type;

        @CommandLine.Parameters(index = "1", arity = "1")
        String baseUrl;

        @Override
        public void run() {
            printAction("Removing an SCM configuration.");

            List<ScmConfiguration> configurations = new ArrayList<>();

            List<ScmConfiguration> existingScmConfigurations = GitRemoteParseService.scmConfigurations.get();
            if (existingScmConfigurations != null) {
                configurations.addAll(existingScmConfigurations);
            }

            configurations.removeIf(it -> {
                // Matches on the parsed type plus an exact string comparison of the base URL, so a
                // trailing slash or different letter case in the argument matches nothing. Every
                // matching entry is removed, and when none match the unchanged list is saved.
                if (parseService(type).equals(it.getType()) && it.getBaseUrl().toString().equals(baseUrl)) {
                    return true;
                }
                return false;
            });

            saveConfigurations(GitRemoteParseService.scmConfigurations, configurations);
            spec.commandLine().getOut().println(Scm.formatConfigurations(configurations));
        }
    }

    // Groups entries by service type, orders the groups by enum name, and writes a bold type
    // heading followed by one indented line per entry in input order. For example, a GitHub entry
    // with two alternates prints under the GitHub heading as "  - <base> [<alt1>, <alt2>]".
    static String formatConfigurations(List<ScmConfiguration> configurations) {
        Ansi a = Ansi.ansi();

        configurations
                .stream()
                .collect(Collectors.groupingBy(ScmConfiguration::getType))
                .entrySet()
                .stream()
                .sorted(Comparator.comparing(e -> e.getKey().name()))
                .forEach(entry -> {
                    GitRemote.Service type = entry.getKey();
                    List<ScmConfiguration> typeConfigurations = entry.getValue();
                    a.bold().a(type.name()).boldOff();
                    a.a("\n");
                    typeConfigurations.forEach(config -> {
                        String alternates = "";
                        // Alternates are appended in List.toString form only when present, so an
                        // entry without them prints just its base URL.
                        if (!config.getAlternateUrls().isEmpty()) {
                            alternates = " " + config.getAlternateUrls();
                        }
                        a.a("  - ").a(config.getBaseUrl().toString()).a(alternates).a("\n");
                    });
                });

        return a.toString();
    }

    private static GitRemote.Service parseService(String type) {
        // Lowercasing makes the match case-insensitive: GitHub, GITHUB and github all select
        // GitHub, and BitbucketCloud or bitbucket_cloud both select BitbucketCloud.
        switch (type.toLowerCase()) {
            case "github":
                return GitRemote.Service.GitHub;
            case "gitlab":
                return GitRemote.Service.GitLab;
            case "bitbucket":
                return GitRemote.Service.Bitbucket;
            case "bitbucketcloud":
            case "bitbucket_cloud":
                return GitRemote.Service.BitbucketCloud;
            case "azuredevops":
            case "azure_devops":
            case "azure_dev_ops":
                return GitRemote.Service.AzureDevOps;
            default:
                // Any other word fails with a suggestion naming every GitRemote.Service constant,
                // not only the spellings accepted above.
                throw CommandException.builder("Unable to parse SCM type: " + type)
                        .showCause(false)
                        .showStack(false)
                        .suggest("Use one of: " +
                                Arrays.stream(GitRemote.Service.values())
                                        .map(Enum::name)
                                        .collect(Collectors.joining(", "))
                        )
                        .build();
        }
    }
}
