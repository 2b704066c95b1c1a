/*
 * Manages the keystore settings in global configuration as four keys: the file, its type, its
 * provider and its password. The edit node only groups the file subcommand, which calls setValue
 * for all four keys from one positional path and three optional flags. Show reads each key
 * separately and prints its own message for any key that is unset. Delete clears the same four
 * keys in the same order.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.ui.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.nio.file.Path;

import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "key-store",
        header = "Configures keystore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                KeyStore.Delete.class,
                KeyStore.Edit.class,
                KeyStore.Show.class
        })
public class KeyStore extends StandardCommand {

    @Command(name = "edit",
            header = "Configures keystore options that will be used throughout the CLI.",
            description = "All subsequent commands will use these settings.",
            subcommands = Edit.FromFile.class)
    static class Edit {

        @SuppressWarnings("NullAway.Init")
        @Command(name = "file",
                header = "Configures keystore to point to a file.",
                description = "All subsequent commands will use this keystore.")
        static class FromFile extends GlobalConfigCommand {

            @Parameters(index = "0", description = "The path to the keystore file.")
            Path file;

            /**
             * Nullable because each of these options is optional; an option left off stays null
             * and is still passed to setValue below.
             */
            @Nullable
            @Option(names = "--type", description = "The type of the keystore file.")
            String type;

            @Nullable
            @Option(names = "--provider", description = "The provider of the keystore.")
            String provider;

            @Nullable
            @Option(names = "--password", description = "The password used to access the keystore.")
            String password;

            /**
             * The file is set first and the optional values after it. Each omitted option reaches
             * setValue as null instead of being skipped, so the same four calls happen whatever
             * flags are given.
             */
            @Override
            public void run() {
                printAction("Configuring keystore");
                setValue(ConfigKeys.keyStore(), file);
                setValue(ConfigKeys.keyStoreType(), type);
                setValue(ConfigKeys.keyStoreProvider(), provider);
                setValue(ConfigKeys.keyStorePassword(), password);
            }
        }
    }

    @Command(name = "show",
            header = "Displays the keystore setting from global configuration.",
            description = "Shows the currently configured keystore setting, if any.")
    static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured keystore");
            // Each key gets its own showValue call with its own empty-case message, so the output
            // reports the four keys one by one, in the same order edit sets them.
            showValue(ConfigKeys.keyStore(), "There is no currently configured keystore.", keyStore -> new StringBuilder("keystore is pointing to ").append(Links.link(keyStore)).toString());
            showValue(ConfigKeys.keyStoreType(), "There is no currently configured keystore type.", type -> new StringBuilder("keystore type is ").append(type).toString());
            showValue(ConfigKeys.keyStoreProvider(), "There is no currently configured keystore provider.", provider -> new StringBuilder("keystore provider is ").append(provider).toString());
            // The password's value never reaches the output: the formatter ignores its argument
            // and prints a fixed mask, so show only reveals whether a password is configured.
            showValue(ConfigKeys.keyStorePassword(), "There is no currently configured keystore password.", unused -> "keystore password is *******");
        }
    }

    @Command(name = "delete",
            header = "Removes keystore settings from global configuration.",
            description = "Truststore settings will no longer be used for HTTP requests.")
    static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Removing the configured keystore");
            clearValue(ConfigKeys.keyStore());
            clearValue(ConfigKeys.keyStoreType());
            clearValue(ConfigKeys.keyStoreProvider());
            clearValue(ConfigKeys.keyStorePassword());
        }
    }
}
