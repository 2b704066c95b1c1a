/*
 * Implements the "artifactory" config command group, which writes the repository part of the
 * shared ConfigKeys.artifactStore() value. Edit turns the chosen credentials into one
 * authorization header value, keeps any JFrog token in its own field, and stores both with the URL
 * and the SSL flag. Show reports the stored repository URL. Delete removes the repository but
 * keeps any stored volume.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ConfigKeys;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "artifactory",
        header = "Configures the Artifactory repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Artifactory repository.",
        parameterListHeading = "%n",
        subcommands = {
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        }
)
public class Artifactory extends StandardCommand {
    // Picocli group holding the ways to authenticate. Edit declares it as a default ArgGroup,
    // which is exclusive, so a user gives at most one of: the user/password pair, --authorization,
    // or --jfrog-api-token.
    static class Authorization {
        /**
         * Multiplicity 1 with exclusive false means that once the pair is chosen, --user and
         * --password must both appear.
         */
        @CommandLine.ArgGroup(multiplicity = "1", exclusive = false)
        UsernamePassword usernamePassword;
        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
        @CommandLine.Option(names = "--jfrog-api-token", description = "The JFrog API token to use.")
        String jfrogApiToken;
    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user", description = "The user to authenticate with.", required = true)
        String user;
        /**
         * Arity 0..1 together with interactive lets --password be given without a value, in which
         * case picocli asks for it.
         */
        @CommandLine.Option(names = "--password", description = "The password to authenticate with.", interactive = true, arity = "0..1", required = true)
        String password;
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be " +
                    "configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
        URL url;

        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(
                names = "--skip-ssl",
                defaultValue = "false",
                description =  "If this parameter is included, SSL verification will be skipped."
        )
        boolean skipSsl;

        @Override
        public void run() {
            printAction(String.format("Configuring Artifactory LST source %s", url));
            // Stays null when no authorization option is given. It also stays null with
            // --jfrog-api-token alone, because that token is passed in its own field.
            String authHeader = null;
            if (authorization != null) {
                if (authorization.usernamePassword == null) {
                    authHeader = authorization.authorization;
                } else {
                    // Prompts a second time only if no password came from the command line or from
                    // picocli's prompt and a console is attached.
                    if (authorization.usernamePassword.password == null && System.console() != null) {
                        authorization.usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // Builds an HTTP Basic header from "user:password". For example, user u and
                    // password p give "u:p", which encodes to the header value Basic dTpw.
                    authHeader = "Basic " + Base64.getEncoder().encodeToString(
                            (authorization.usernamePassword.user + ":" + authorization.usernamePassword.password).getBytes());
                }
            }
            // The volume argument is null, so editing the repository replaces any previously
            // stored volume, whereas Delete keeps it.
            setValue(ConfigKeys.artifactStore(), new ArtifactConfig(
                    new ArtifactConfig.ArtifactoryConfig(url, authHeader, authorization == null ? null : authorization.jfrogApiToken, skipSsl), null)
            );
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Artifactory LST source");
            // Passes an empty message for the missing case and lets the formatter report a null
            // repository, which also covers a stored config that holds only a volume.
            showValue(ConfigKeys.artifactStore(), "", a ->
                (a.getRepository() == null) ? Ansi.ansi().render("There is no currently configured Artifactory LST source. @|bold mod publish|@ " +
                        "will not work until one is configured.").toString() :
                        "Artifacts are published to " + a.getRepository().getUrl());
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the Artifactory repository configuration. The publish command will no " +
                    "longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Artifactory LST source");
            // Rebuilds the config with the repository removed and the stored volume carried over.
            updateValue(ConfigKeys.artifactStore(), a -> new ArtifactConfig(null, a.getVolume()));
        }
    }
}
