/*
 * Implements the key-store command group, which writes, prints and removes the four keystore
 * settings used for mutual TLS: file, type, provider and password. Edit file stores whatever the
 * user passed. Show prints each setting and then checks that at least one exists. Delete clears
 * all four. Edit file and Show both finish with applyShowStackTrace, which resets the keystore
 * state held by SystemProperties and records the --stacktrace choice; Delete does not call it.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.SystemProperties;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

import static io.moderne.cli.config.SystemProperties.KEY_STORE;
import static io.moderne.cli.config.SystemProperties.KEY_STORE_PASSWORD;
import static io.moderne.cli.config.SystemProperties.KEY_STORE_PROVIDER;
import static io.moderne.cli.config.SystemProperties.KEY_STORE_TYPE;

@CommandLine.Command(
        name = "key-store",
        header = "Configures keystore options that will be used throughout the CLI for mTLS.",
        description = "Configures a keystore containing client private key(s) and client certificate(s) for mutual TLS. " +
                      "All subsequent commands will use these settings.",
        subcommands = {
                KeyStore.Delete.class,
                KeyStore.Edit.class,
                KeyStore.Show.class,
        }
)
public class KeyStore extends StandardCommand {

    // Grouping node with no run method; picocli dispatches to its single file subcommand.
    @CommandLine.Command(
            name = "edit",
            header = "Configures keystore options that will be used throughout the CLI for mTLS.",
            description = "Configures a keystore containing client private key(s) and client certificate(s) for mutual TLS. " +
                    "All subsequent commands will use these settings.",
            subcommands = {
                    Edit.FromFile.class
            }
    )
    static class Edit {
        @CommandLine.Command(
                name = "file",
                header = "Configures keystore to point to a file.",
                description = "All subsequent commands will use this keystore."
        )
        static class FromFile extends GlobalConfigCommand {
            /**
             * Required positional argument that picocli converts to a Path; it is stored as given,
             * with no existence check here.
             */
            @SuppressWarnings("unused")
            @CommandLine.Parameters(
                    index = "0",
                    description = "The absolute path to the keystore file."
            )
            Path file;

            /**
             * Options left off the command line stay null and are still passed to set, so each run
             * writes type, provider and password alongside the file.
             */
            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names= "--type",
                    description = "The type of the keystore file."
            )
            @Nullable
            String type;

            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names= "--provider",
                    description = "The provider of the keystore."
            )
            @Nullable
            String provider;

            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names = "--password",
                    description = "The password used to access the keystore."
            )
            @Nullable
            String password;

            @CommandLine.Mixin
            Http.VerboseValidation validation;

            @Override
            public void run() {
                printHeader("Configuring keystore");
                set(KEY_STORE, file);
                set(KEY_STORE_TYPE, type);
                set(KEY_STORE_PROVIDER, provider);
                set(KEY_STORE_PASSWORD, password);
                // Placed after all four writes, so the keystore reset follows the complete update
                // rather than a partial one.
                applyShowStackTrace(validation.showStackTrace);
            }
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the keystore setting from global configuration.",
            description = "Shows the currently configured keystore setting, if any."
    )
    static class Show extends GlobalConfigCommand {
        @SuppressWarnings("unused")
        @CommandLine.Mixin
        Http.VerboseValidation validation;

        @Override
        public void run() {
            printHeader("Retrieving the configured keystore");
            // Each call gets a fallback message for an unset property and a formatter for a set
            // one; the file is rendered through Links.link.
            printPropertyValue(KEY_STORE, "There is no currently configured keystore.",
                    file -> "keystore is pointing to " + Links.link(file));
            printPropertyValue(KEY_STORE_TYPE, "There is no currently configured keystore type.",
                    type -> "keystore type is " + type);
            printPropertyValue(KEY_STORE_PROVIDER, "There is no currently configured keystore provider.",
                    provider -> "keystore provider is " + provider);
            // The formatter ignores its argument and always returns a fixed mask, so the stored
            // password is never printed.
            printPropertyValue(KEY_STORE_PASSWORD, "There is no currently configured keystore password.",
                    provider -> "keystore password is *******");
            // Passes true when any one of the four settings is non-null; for example, a keystore
            // with only a type set still counts as configured.
            checkConfigured(KEY_STORE.get() != null || KEY_STORE_TYPE.get() != null || KEY_STORE_PROVIDER.get() != null || KEY_STORE_PASSWORD.get() != null);
            applyShowStackTrace(validation.showStackTrace);
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes keystore settings from global configuration.",
            description = "Keystore settings will no longer be used for HTTP requests."
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured keystore");
            // Clears all four keys; unlike edit and show, this command has no --stacktrace mixin
            // and does not call applyShowStackTrace.
            clear(KEY_STORE);
            clear(KEY_STORE_TYPE);
            clear(KEY_STORE_PROVIDER);
            clear(KEY_STORE_PASSWORD);
        }
    }

    // Shared tail of edit and show: discards the keystore state kept by SystemProperties via
    // resetKeyStore, then sets the show-stack-trace flag from the mixin.
    private static void applyShowStackTrace(boolean verbose) {
        SystemProperties.resetKeyStore();
        SystemProperties.setShowStackTrace(verbose);
    }
}
