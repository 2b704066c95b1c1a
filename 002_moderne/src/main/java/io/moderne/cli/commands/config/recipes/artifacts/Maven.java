/*
 * Registers a Maven-format repository as the recipe source in the global configuration, with
 * subcommands to set, remove and display it. Edit builds an optional authorization header from the
 * credential options. It then replaces the stored recipe artifacts value with a MavenConfig
 * holding the URL, header and SSL flag. Delete clears only the repository and keeps the secondary
 * part, and Show prints the stored URL or a notice.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactConfig;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "maven",
        header = "Configures a Maven-formatted artifact repository that recipes will be resolved from.",
        subcommands = {Maven.Edit.class, Maven.Delete.class, Maven.Show.class},
        parameterListHeading = "%n",
        description = "All subsequent recipe installation commands will use this Maven repository."
)
public class Maven extends StandardCommand {

    // Bound through an exclusive argument group on Edit, so either the user/password pair or a raw
    // header value may be given, not both; unlike the Artifactory variant there is no API token
    // option.
    static class Authorization {

        /**
         * Once this non-exclusive pair is used, both --user and --password are required.
         */
        @CommandLine.ArgGroup(exclusive = false,
                multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization",
                description = "The authorization header value to use.")
        String authorization;

    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user",
                description = "The user to authenticate with.",
                required = true)
        String user;

        /**
         * Arity 0..1 allows the flag without a value, leaving the prompt in run to fill it in.
         */
        @CommandLine.Option(names = "--password",
                description = "The password to authenticate with.",
                required = true,
                arity = "0..1",
                interactive = true)
        String password;
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the repository that recipes will be resolved from.",
            description = "All subsequent recipe installation commands will use this artifact repository.")
    static class Edit extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0",
                description = "The URL of the artifact repository that recipes will be resolved from.")
        URL url;

        /**
         * Null when neither credential form is given, in which case the header stays null.
         */
        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl",
                description = "If this parameter is included, SSL verification will be skipped.",
                defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printAction(String.format("Configuring Maven artifact repository recipe source %s", url));

            // The stored value replaces the previous one entirely, with a null secondary part.
            String authHeader = null;
            if (authorization != null) {
                if (authorization.usernamePassword == null) {
                    authHeader = authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = authorization.usernamePassword;
                    // Prompts only when a console exists; otherwise the value is left as it is.
                    if (usernamePassword.password == null && System.console() != null) {
                        //noinspection ConstantConditions
                        usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // Uses the Basic scheme over user:password encoded in the platform default
                    // charset; for example, user and pass give Basic dXNlcjpwYXNz.
                    authHeader = "Basic " + Base64.getEncoder().encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            //noinspection ConstantConditions
            setValue(
                    defaultConfig.recipeArtifacts(),
                    new ArtifactConfig(
                            new ArtifactConfig.MavenConfig(
                                    url,
                                    authHeader,
                                    skipSsl
                            ),
                            null
                    )
            );
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " ")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            // Passes an empty string as the default and prints the URL of whatever repository the
            // shared stored config holds, including one set through the Artifactory command.
            printAction("Retrieving the configured Maven artifact repository recipe source");
            //noinspection ConstantConditions
            var artifacts = defaultConfig.recipeArtifacts();
            //noinspection ConstantConditions
            showValue(artifacts, "", it ->
                    it.repository() == null ?
                            Ansi.ansi().render("There is no currently configured Maven artifact repository recipe source.").toString() :
                            "Recipes are resolved from " + it.repository().url());
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            // Keeps the secondary part of the current value and drops only the repository.
            printAction("Removing the configured Maven artifact repository recipe source");
            //noinspection ConstantConditions
            updateScopedValue(defaultConfig.recipeArtifacts(), it ->
                    new ArtifactConfig(null, it.secondary()));
        }
    }
}
