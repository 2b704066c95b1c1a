/*
 * Implements the proxy command group, which saves one ProxySettings value under the PROXY key,
 * prints it or clears it. Edit validates the optional port, bundles host, port, non-proxy patterns
 * and optional credentials into a single ProxySettings and stores it with set. Show renders that
 * stored object with Jansi markup. Delete clears the key.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ProxySettings;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

import static io.moderne.cli.config.ProxyProperties.PROXY;

@CommandLine.Command(
        name = "proxy",
        header = "Configures HTTP proxy settings that will be used for every HTTP request.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                Proxy.Delete.class,
                Proxy.Edit.class,
                Proxy.Show.class,
        }
)
public class Proxy extends StandardCommand {
    @CommandLine.Command(
            name = "edit",
            header = "Configures HTTP proxy settings that will be used for every HTTP request.",
            description = "All subsequent commands will use these settings."
    )
    public static class Edit extends GlobalConfigCommand {
        /**
         * Mandatory; picocli rejects the command before run if neither --host nor --proxy-host is
         * given.
         */
        @SuppressWarnings("unused")
        @CommandLine.Option(
                names = {"--host", "--proxy-host"},
                required = true
        )
        String host;

        /**
         * Boxed so that an omitted port stays null and can be told apart from any number.
         */
        @SuppressWarnings("unused")
        @CommandLine.Option(
                names = {"--port", "--proxy-port"}
        )
        @Nullable
        Integer port;

        @SuppressWarnings("unused")
        @CommandLine.Option(
                names = "--non-proxy-hosts",
                description = "A list of hosts that should be reached directly, bypassing the " +
                              "proxy. This is a list of patterns separated by '|'. The patterns may start or " +
                              "end with a '*' for wildcards. Any host matching one of these patterns will be " +
                              "reached through a direct connection instead of through a proxy. 'localhost' is " +
                              "always reached directly. \n" +
                              "Example: \"*.company.com|10.30.2.4\""
        )
        @Nullable
        String nonProxyHosts;

        /**
         * Non-exclusive argument group defined by UsernamePassword; the field is null when none of
         * its options appear, and run then passes null for both user and password.
         */
        @SuppressWarnings("unused")
        @CommandLine.ArgGroup(exclusive = false)
        @Nullable UsernamePassword usernamePassword;

        @Override
        public void run() {
            // Rejects values outside 1..65535, for example 0 or 70000, before anything is printed
            // or stored; a null port skips the check.
            if(port != null && (port <= 0 || port > 65535)) {
                throw new CommandException("Port must be between 1 and 65535");
            }

            // Stores one freshly built object under PROXY; any field not given on this run goes
            // into it as null.
            printHeader("Configuring HTTP proxy");
            set(PROXY,
                    new ProxySettings(
                            host,
                            port,
                            nonProxyHosts,
                            usernamePassword == null ? null : usernamePassword.user,
                            usernamePassword == null ? null : usernamePassword.password
                    )
            );
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the proxy settings from global configuration.",
            description = "Shows the currently configured proxy settings, if any."
    )
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured proxy settings");
            printProperty(
                    PROXY,
                    "There is no currently configured proxy setting.",
                    settings -> Ansi.ansi()
                            .render(
                                    "Using proxy @|bold %s%s|@ for all connections except localhost %s\n" +
                                    "Username/password: %s",
                                    settings.getHost(),
                                    settings.getPort() == null ? "" : ":" + settings.getPort(),
                                    settings.getNonProxyHosts() == null ? "" : "and " + settings.getNonProxyHosts(),
                                    settings.getUsername() == null ? "none" : settings.getUsername() + "/********")
            );
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes HTTP proxy settings from global configuration.",
            description = "Proxy settings will no longer be used for HTTP requests."
    )
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured HTTP proxy configuration");
            // Removes the whole PROXY entry in one call, because host, port, patterns and
            // credentials share one object.
            clear(PROXY);
        }
    }
}
