/*
 * Registers an Artifactory repository as the recipe source in the global configuration, with
 * subcommands to set, remove and display it. Edit turns the chosen credential options into either
 * a ready authorization header or a separate API token. It then writes a new ArtifactConfig
 * holding the repository URL, header, token and SSL flag. Delete keeps the secondary part of the
 * stored value and clears only the repository. Show renders the stored repository URL, or a notice
 * when none is set.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactConfig;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "artifactory",
        header = "Configures the artifact repository to resolve recipes from.",
        subcommands = {Artifactory.Edit.class, Artifactory.Delete.class, Artifactory.Show.class},
        parameterListHeading = "%n",
        description = "All subsequent recipe installation commands will use this Artifactory repository."
)
public class Artifactory extends StandardCommand {

    // Options bound through an exclusive argument group on Edit, so picocli accepts at most one of
    // three choices: the user/password pair, a raw header value or an API token.
    static class Authorization {

        /**
         * Multiplicity 1 with exclusive false means --user and --password must be given together
         * when this branch is chosen.
         */
        @CommandLine.ArgGroup(exclusive = false,
                multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization",
                description = "The authorization header value to use.")
        String authorization;

        @CommandLine.Option(names = "--jfrog-api-token",
                description = "The JFrog API token to use.")
        String jfrogApiToken;

    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user",
                description = "The user to authenticate with.",
                required = true)
        String user;

        /**
         * Arity 0..1 lets --password appear without a value; run then prompts on the console when
         * the field is still null.
         */
        @CommandLine.Option(names = "--password",
                description = "The password to authenticate with.",
                required = true,
                arity = "0..1",
                interactive = true)
        String password;
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the artifact repository to resolve recipes from.",
            description = "All subsequent recipe installation commands will use this artifact repository.")
    static class Edit extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0",
                description = "The URL of the artifact repository that recipes will be resolved from.")
        URL url;

        /**
         * Stays null when no credential option is given, which leaves both the header and the
         * token null in the stored config.
         */
        @CommandLine.ArgGroup
        @Nullable
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl",
                description = "If this parameter is included, SSL verification will be skipped.",
                defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            printAction(String.format("Configuring Artifactory recipe source %s", url));

            // The stored recipe artifacts value is replaced as a whole below, and its secondary
            // part is set to null.
            String authHeader = null;
            if (authorization != null) {
                // Without the user/password pair the raw --authorization value is stored as is; it
                // is null when only --jfrog-api-token was given.
                if (authorization.usernamePassword == null) {
                    authHeader = authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = authorization.usernamePassword;
                    // The prompt is skipped when no console is attached, for example when input is
                    // piped, and the value is left as it is.
                    if (usernamePassword.password == null && System.console() != null) {
                        //noinspection ConstantConditions
                        usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // HTTP Basic credentials are the user and password joined by a colon, turned
                    // into bytes in the platform default charset and Base64-encoded; user "user"
                    // with password "pass" gives "Basic dXNlcjpwYXNz".
                    authHeader = "Basic " + Base64.getEncoder().encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            //noinspection ConstantConditions
            setValue(
                    defaultConfig.recipeArtifacts(),
                    new ArtifactConfig(
                            new ArtifactConfig.ArtifactoryConfig(
                                    url,
                                    authHeader,
                                    authorization == null ? null : authorization.jfrogApiToken,
                                    skipSsl
                            ),
                            null
                    )
            );
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " ")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            // Passes the setting's own default value as the fallback, and prints the repository
            // URL, or a notice when the config holds no repository.
            printAction("Retrieving the configured Artifactory recipe source");
            //noinspection ConstantConditions
            var artifacts = defaultConfig.recipeArtifacts();
            //noinspection ConstantConditions
            showValue(artifacts, artifacts.defaultValue(), it ->
                    it.repository() == null ?
                            Ansi.ansi().render("There is no currently configured Artifactory recipe source.").toString() :
                            "Recipes are resolved from " + it.repository().url());
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            // Unlike Edit, which replaces the whole value, this keeps the secondary part of the
            // current value and drops only the repository.
            printAction("Removing the configured Artifactory recipe source");
            //noinspection ConstantConditions
            updateScopedValue(defaultConfig.recipeArtifacts(), it ->
                    new ArtifactConfig(null, it.secondary()));
        }
    }
}
