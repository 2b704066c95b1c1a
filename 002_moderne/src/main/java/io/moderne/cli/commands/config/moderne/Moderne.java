/*
 * Defines the picocli command group that manages the stored Moderne tenant. Its subcommands can
 * point the tenant at a local instance, build a tenant from a URL, token and SSL flag after a
 * trial query, print the stored tenant, or clear it. Every subcommand extends GlobalConfigCommand
 * and acts on `config.tenant()` through the inherited `setValue`, `showValue` or `clearValue`. In
 * the edit path, a failed check only adds a warning and the tenant is still stored. That warning
 * carries a note saying tenant configuration is not needed when the CLI only builds or publishes
 * LSTs.
 */
package io.moderne.cli.commands.config.moderne;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "moderne",
        header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
        description = "All subsequent commands will use this Moderne tenant.",
        subcommands = {Moderne.Delete.class, Moderne.Edit.class, Moderne.Local.class, Moderne.Show.class, Organizations.class},
        parameterListHeading = "%n",
        optionListHeading = "@|bold,underline Options|@:%n%n"
)
public class Moderne extends StandardCommand {

    @CommandLine.Command(
            name = "local",
            header = "Configures a connection to a Moderne DX instance running locally on the same machine.",
            description = "All subsequent commands will use this instance."
    )
    public static class Local extends GlobalConfigCommand {
        @Override
        public void run() {
            try {
                // The same local URL serves as both the UI host and the API host, with no token
                // and SSL verification left on.
                URL localTenant = URI.create("http://localhost:8080").toURL();
                setValue(config.tenant(), new Tenant(localTenant, localTenant, null, false));
            } catch (MalformedURLException e) {
                // `run()` declares no checked exceptions, so the checked `MalformedURLException`
                // is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }

    @CommandLine.Command(
            name = "edit",
            header = "Configures the connection to Moderne. Must be configured before you can install and run recipes.",
            description = "All subsequent commands will use this Moderne tenant.")
    public static class Edit extends GlobalConfigCommand {
        /**
         * The Ansi markup is rendered once, when the class loads. The resulting text is attached
         * as the hint on every warning that `verifyTenant` raises.
         */
        private static final String configNote = Ansi.ansi().render("If using the CLI only to build/publish LSTs, tenant configuration is not required. Remove the @|bold mod config moderne|@ step.").toString();

        /**
         * Positional parameter 0 is required. It is used both in the printed banner and as the
         * tenant's UI URL.
         */
        @CommandLine.Parameters(index = "0", description = "The URL of the Moderne UI.")
        URL host;

        /**
         * Stays null when `--api` is omitted, and is passed on to Tenant unchanged.
         */
        @CommandLine.Option(names = "--api", description = "The URL of the tenant API gateway.")
        @Nullable
        URL apiHost;

        /**
         * With `interactive` and arity 0..1, a bare `--token` makes picocli prompt for the value.
         * `required` means the option itself must appear.
         */
        @CommandLine.Option(
                names = "--token", required = true, interactive = true, arity = "0..1",
                description = "The Moderne personal access token to use.")
        String apiToken;

        @CommandLine.Option(names = "--skip-ssl", description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            spec.commandLine().getOut().println(Ansi.ansi().bold().a(String.format("> Configuring tenant %s", host)).boldOff());
            // `verifyTenant` always returns its argument unchanged, so the tenant is saved
            // whatever the check reports.
            setValue(config.tenant(), verifyTenant(new Tenant(host, apiHost, apiToken, skipSsl)));
        }

        private Tenant verifyTenant(Tenant tenantConfig) {
            // Applied before the GraphQL request is made, using the same `skipSsl` flag that is
            // stored in the tenant.
            HttpUtils.maybeSkipSsl(skipSsl);

            // The token list returned by this query is only checked for being empty. Its fields
            // are never read.
            String query = "query {\n" +
                           "  accessTokens {\n" +
                           "    id\n" +
                           "    description\n" +
                           "    created\n" +
                           "  }\n" +
                           "}";

            List<?> responseValues;
            try {
                GraphqlRequest request = new GraphqlRequest(query, "", tenantConfig);
                responseValues = request.responseValues();
                // A null or empty result produces a warning rather than an exception, so `run()`
                // still goes on to store the tenant.
                if(responseValues == null || responseValues.isEmpty()) {
                    setWarning(new CommandException("Moderne did not find any access tokens", configNote));
                }
            } catch (CommandException e) {
                // The exception is rewrapped to keep its message and cause while adding
                // `configNote` as the hint.
                setWarning(new CommandException(e.getMessage(), e, configNote));
            } catch (Throwable t) {
                // Any other Throwable, including an Error, is reported as the tenant being
                // unreachable.
                setWarning(new CommandException("Unable to verify token because Moderne is unreachable", t, configNote));
            }

            return tenantConfig;
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Moderne tenant configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Moderne tenant");
            showValue(config.tenant(), "There is no currently configured Moderne tenant.", t ->
                    Ansi.ansi().render(String.format("API calls to Moderne will be directed to @|bold %s|@", t.getHost())));

            // The empty string means this second line prints nothing extra when no tenant is
            // configured.
            showValue(config.tenant(), "", t -> Ansi.ansi().render(String.format("SSL certificate validation is %s.",
                    t.isSkipSsl() ? "disabled" : "enabled")));
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the configured Moderne tenant.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Moderne tenant");
            clearValue(config.tenant());
        }
    }
}
