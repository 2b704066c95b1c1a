/*
 * Defines the http command group, which only groups the proxy, trust-store and key-store
 * subcommands and holds the stack-trace option mixin they share.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import picocli.CommandLine;

@CommandLine.Command(
        name = "http",
        header = "Configures HTTP options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                Proxy.class,
                TrustStore.class,
                KeyStore.class
        }
)
public class Http extends StandardCommand {

    // Mixin carrying the --stacktrace flag; store subcommands embed it with @CommandLine.Mixin and
    // read showStackTrace once their settings are written.
    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    static class VerboseValidation {
        /**
         * Stack trace option shared by several subcommands
         */
        @CommandLine.Option(names = "--stacktrace", description = "Print the full stack trace on validation error")
        boolean showStackTrace;
    }
}
