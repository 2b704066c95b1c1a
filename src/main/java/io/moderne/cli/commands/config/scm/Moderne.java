/*
 * Pulls the SCM configurations defined on the configured Moderne tenant and makes them the local
 * set. Sync sends a GraphQL query for each configuration's resourceId, __typename and
 * alternateUrls. The request deserializes the response into ScmToolConfiguration records, which
 * are converted to ScmConfiguration values. The resulting list is handed to
 * GitRemoteParseService.scmConfigurations.set and printed with Scm.formatConfigurations.
 */
package io.moderne.cli.commands.config.scm;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.git.GitRemoteParseService;
import io.moderne.cli.config.ScmConfiguration;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;

import lombok.AccessLevel;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import org.openrewrite.GitRemote;

import picocli.CommandLine;

/**
 * Deprecated group whose only behavior is its sync subcommand; it is registered as a subcommand of
 * the scm group.
 */
@CommandLine.Command(name = "moderne",
        header = "(DEPRECATED) Configures the SCM configuration with Moderne",
        description = "",
        descriptionHeading = " ",
        subcommands = {Moderne.Sync.class})
@Deprecated
public class Moderne extends StandardCommand {

    @CommandLine.Command(name = "sync",
            header = "Synchronizes the SCM configuration with your Moderne instance",
            description = ""
    )
    public static class Sync extends StandardCommand {

        @Override
        public void run() {
            printAction("Fetching SCM configurations from your Moderne instance");
            // The query takes no variables, hence the empty JSON object, and runs against whatever
            // tenant is currently configured.
            GraphqlRequest query = new GraphqlRequest(
                    """
                            query query{
                              scmConfigurations{
                                resourceId
                                __typename
                                alternateUrls
                              }
                            }""",
                    "{}",
                    Tenant.CONFIGURED.get());

            List<ScmToolConfiguration> toolConfigs;
            try {
                toolConfigs = query.responseAsList(ScmToolConfiguration.class);
            } catch (Exception e) {
                // Any failure while sending the request or deserializing the response is rethrown
                // as a CommandException that shows the cause message but not the stack trace.
                throw CommandException.builder("Failed to fetch SCM configurations from Moderne")
                        .cause(e)
                        .showStack(false)
                        .showCause(true)
                        .build();
            }

            List<ScmConfiguration> configurations = ScmToolConfiguration.toConfigs(toolConfigs);

            // The fetched list is passed as a whole, not merged entry by entry with the existing
            // configurations the way Scm.Add does.
            GitRemoteParseService.scmConfigurations.set(configurations);

            PrintWriter out = spec.commandLine().getOut();
            if (configurations.isEmpty()) {
                out.println("No SCM configurations found in your Moderne instance");
            } else {
                // Pluralizes by count: one entry prints "Successfully fetched 1 SCM configuration:
                // ", three print "Successfully fetched 3 SCM configurations: ".
                out.println("Successfully fetched " + configurations.size() + " SCM configuration" +
                        (configurations.size() == 1 ? "" : "s") + ": ");
                out.println(Scm.formatConfigurations(configurations));
            }
        }
    }

    @Value
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    private static class ScmToolConfiguration {
        /**
         * Binds the GraphQL __typename field, whose value names the SCM kind followed by a
         * Configuration suffix.
         */
        @JsonProperty("__typename")
        String typeName;

        String resourceId;

        List<String> alternateUrls;

        static List<ScmConfiguration> toConfigs(List<ScmToolConfiguration> toolConfigurations) {
            // A null response list becomes an empty one, which Sync then reports as no
            // configurations found.
            return toolConfigurations == null ? List.of() :
                    toolConfigurations.stream()
                            .map(ScmToolConfiguration::toConfig)
                            .toList();
        }

        private ScmConfiguration toConfig() {
            // The regex strips Configuration only at the end of the type name, so
            // GitLabConfiguration becomes GitLab before the enum lookup.
            GitRemote.Service service = GitRemote.Service.forName(typeName.replaceFirst("Configuration$", ""));
            return new ScmConfiguration(
                    URI.create(resourceId),
                    service,
                    alternateUrls.stream().map(URI::create).toList()
            );
        }
    }

}
