/*
 * Manages a single HTTP proxy setting in global configuration under ConfigKeys.proxy(). Edit
 * builds an HttpConfig from a required host and an optional port and passes it to setValue as one
 * value. Show renders the stored host, adding a colon and the port only when a port is present,
 * and delete calls clearValue on the key. Because host and port travel together in one object, the
 * port cannot be changed without giving the host again.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.HttpConfig;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "proxy",
        header = "Configures HTTP proxy settings that will be used for every HTTP request.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                Proxy.Delete.class,
                Proxy.Edit.class,
                Proxy.Show.class
        })
public class Proxy extends StandardCommand {

    @Command(name = "edit",
            header = "Configures HTTP proxy settings that will be used for every HTTP request.",
            description = "All subsequent commands will use these settings.")
    public static class Edit extends GlobalConfigCommand {

        /**
         * required = true makes picocli fail the parse when neither --host nor --proxy-host is
         * given, so host is always set by the time run executes.
         */
        @SuppressWarnings("NullAway.Init")
        @Option(names = {"--host", "--proxy-host"}, required = true)
        String host;

        @Nullable
        @Option(names = {"--port", "--proxy-port"})
        Integer port;

        @Override
        public void run() {
            printAction("Configuring HTTP proxy");
            setValue(ConfigKeys.proxy(), new HttpConfig(host, port));
        }
    }

    @Command(name = "show",
            header = "Displays the proxy settings from global configuration.",
            description = "Shows the currently configured proxy settings, if any.")
    public static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured proxy settings");
            showValue(ConfigKeys.proxy(),
                    "There is no currently configured proxy setting.",
                    proxy -> Ansi.ansi().render("Proxy setting is pointing to @|bold %s%s|@",
                            proxy.getHost(),
                            proxy.getPort() == null ? "" : new StringBuilder(":").append(proxy.getPort()).toString()));
        }
    }

    @Command(name = "delete",
            header = "Removes HTTP proxy settings from global configuration.",
            description = "Proxy settings will no longer be used for HTTP requests.")
    public static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Removing the configured HTTP proxy configuration");
            clearValue(ConfigKeys.proxy());
        }
    }
}
