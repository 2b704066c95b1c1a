/*
 * Implements the "maven" config command group, which writes the repository part of the shared
 * ConfigKeys.artifactStore() value as a MavenConfig. Edit turns either a user/password pair or a
 * raw header value into one authorization header and stores it with the URL and the SSL flag. Show
 * reports the stored repository URL. Delete removes the repository but keeps any stored volume.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ConfigKeys;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "maven",
        header = "Configures a Maven-formatted artifact repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Maven repository.",
        parameterListHeading = "%n",
        subcommands = {
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        }
)
public class Maven extends StandardCommand {
    // Exclusive within Edit's default ArgGroup, so a user gives either the user/password pair or a
    // raw --authorization header value. Unlike the Artifactory group, it has no API token option.
    static class Authorization {
        /**
         * Non-exclusive with multiplicity 1, so once the pair is chosen, --user and --password
         * must both appear.
         */
        @CommandLine.ArgGroup(multiplicity = "1", exclusive = false)
        UsernamePassword usernamePassword;
        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user", description = "The user to authenticate with.", required = true)
        String user;
        /**
         * Arity 0..1 with interactive lets --password appear without a value, in which case
         * picocli asks for it.
         */
        @CommandLine.Option(names = "--password", description = "The password to authenticate with.", interactive = true, arity = "0..1", required = true)
        String password;
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be " +
                    "configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends ConfigCommand {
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
            printAction(String.format("Configuring Maven artifact repository LST source %s", url));
            // Stays null without authorization options; with --authorization, the given text is
            // used unchanged as the header value.
            String authHeader = null;
            if (authorization != null) {
                if (authorization.usernamePassword == null) {
                    authHeader = authorization.authorization;
                } else {
                    // Prompts only when the password is still null and a console is attached;
                    // without a console, the password stays null.
                    if (authorization.usernamePassword.password == null && System.console() != null) {
                        authorization.usernamePassword.password = System.console().readLine("Enter value for --password: ");
                    }
                    // Encodes "user:password" for HTTP Basic. For example, user u and password p
                    // give "u:p", which becomes Basic dTpw.
                    authHeader = "Basic " + Base64.getEncoder().encodeToString(
                            (authorization.usernamePassword.user + ":" + authorization.usernamePassword.password).getBytes());
                }
            }
            // The null volume means that editing the Maven repository replaces any previously
            // stored volume.
            setValue(ConfigKeys.artifactStore(), new ArtifactConfig(
                    new ArtifactConfig.MavenConfig(url, authHeader, skipSsl), null)
            );
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Maven artifact repository LST source");
            // Empty missing-value message; the formatter itself handles a stored config whose
            // repository is null.
            showValue(ConfigKeys.artifactStore(), "", a ->
                (a.getRepository() == null) ? Ansi.ansi().render("There is no currently configured Maven artifact repository LST source. @|bold mod publish|@ " +
                        "will not work until one is configured.").toString() :
                        "Artifacts are published to " + a.getRepository().getUrl());
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the Maven artifact repository repository configuration. The publish command will no " +
                    "longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Maven artifact repository LST source");
            // Drops the repository and carries over the stored volume.
            updateValue(ConfigKeys.artifactStore(), a -> new ArtifactConfig(null, a.getVolume()));
        }
    }
}
