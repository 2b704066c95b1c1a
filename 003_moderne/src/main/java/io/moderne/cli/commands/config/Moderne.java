/*
 * Defines the picocli command group that configures which Moderne tenant later CLI commands talk
 * to. Its four subcommands (local, edit, show and delete) each extend ConfigCommand, load the
 * current configuration with currentConfig() and then save, print or remove the tenant. Edit
 * checks the personal access token with a GraphQL request before saving. Local saves a fixed
 * localhost tenant without any check.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

@CommandLine.Command(
        name = "moderne",
        optionListHeading = "@|bold,underline Options|@:%n%n",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
        description = "All subsequent commands will use this Moderne tenant.",
        parameterListHeading = "%n",
        subcommands = {
                Moderne.Delete.class,
                Moderne.Edit.class,
                Moderne.Local.class,
                Moderne.Show.class
        }
)
public class Moderne extends StandardCommand {

    @CommandLine.Command(
            name = "local",
            header = "Configures a connection to a Moderne DX instance running locally on the same machine.",
            description = "All subsequent commands will use this instance."
    )
    public static class Local extends ConfigCommand {
        @Override
        public void run() {
            try {
                URL url = URI.create("http://localhost:8080").toURL();
                // Host and API gateway are both localhost:8080, with no token and SSL verification
                // left on.
                saveTenant(currentConfig(), new Tenant(url, url, null, false));
            } catch (MalformedURLException e) {
                // The URL is a fixed literal, but toURL() declares a checked exception that run()
                // cannot throw, so it is wrapped.
                throw new UncheckedIOException(e);
            }
        }
    }

    @CommandLine.Command(
            name = "edit",
            header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
            description = "All subsequent commands will use this Moderne tenant."
    )
    public static class Edit extends ConfigCommand {

        /**
         * Built once per class load; render() turns the @|bold ...|@ markup into ANSI escape
         * codes.
         */
        private static final String tenantNote = ansi()
                .render("If using the CLI only to build/publish LSTs, tenant configuration " +
                "is not required. Remove the @|bold mod config moderne|@ step.").toString();

        @CommandLine.Parameters(index = "0", description = "The URL of the Moderne UI.")
        URL host;

        /**
         * May be null when --api is omitted; it is handed to Tenant unchanged.
         */
        @CommandLine.Option(names = "--api", description = "The URL of the tenant API gateway.")
        @Nullable
        URL apiHost;

        /**
         * With arity 0..1 and interactive, a bare --token makes picocli prompt for the value
         * instead of reading it from the command line.
         */
        @CommandLine.Option(names = "--token", required = true, arity = "0..1", interactive = true,
                description = "The Moderne personal access token to use.")
        String apiToken;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false",
                description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            spec.commandLine().getOut().println(
                    ansi().bold().a(String.format("> Configuring tenant %s", host)).boldOff());
            // Verification runs before saveTenant, so the saved Tenant is the object verifyTenant
            // returns.
            saveTenant(currentConfig(), verifyTenant(new Tenant(host, apiHost, apiToken, skipSsl)));
        }

        // Checks the token by listing its access tokens; any failure is reported with the tenant note.
        private Tenant verifyTenant(Tenant tenant) {
            // Applied before the request so that the GraphQL call honours the --skip-ssl choice.
            HttpUtils.maybeSkipSsl(skipSsl);

            String query = "query {\n" +
                    "  accessTokens {\n" +
                    "    id\n" +
                    "    description\n" +
                    "    created\n" +
                    "  }\n" +
                    "}";

            try {
                List<?> tokens;
                // A null result and an empty list are both treated as meaning the token owns no
                // access tokens.
                if ((tokens = new GraphqlRequest(query, "", tenant).responseValues()) == null || tokens.isEmpty()) {
                    report(new CommandException("Moderne did not find any access tokens", tenantNote));
                }
            } catch (CommandException e) {
                // Keeps the original message and cause and adds the note that LST-only use needs
                // no tenant.
                report(new CommandException(e.getMessage(), e, tenantNote));
            } catch (Throwable th) {
                // Any other failure, including Errors, is reported as the server being
                // unreachable.
                report(new CommandException("Unable to verify token because Moderne is unreachable", th, tenantNote));
            }

            // The tenant is returned unchanged; this line runs only once any report call has
            // returned.
            return tenant;
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Moderne tenant configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            info("Retrieving the configured Moderne tenant");

            showTenant(currentConfig(), "There is no currently configured Moderne tenant.", tenant ->
                    ansi().render(String.format("API calls to Moderne will be directed to @|bold %s|@", tenant.getHost())));

            // The empty string means no second "no tenant" message is printed after the one above.
            showTenant(currentConfig(), "", tenant -> ansi().render(String.format("SSL certificate validation is " +
                    "%s.", tenant.isSkipSsl() ? "disabled" : "enabled")));
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the configured Moderne tenant.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            info("Removing the configured Moderne tenant");
            deleteTenant(currentConfig());
        }
    }
}
