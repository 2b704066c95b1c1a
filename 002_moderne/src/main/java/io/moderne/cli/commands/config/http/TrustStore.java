/*
 * Manages the truststore settings in global configuration as four keys: file, type, provider and
 * password. Edit groups three ways to set them. System picks the operating system's own store by
 * type name on macOS and Windows and falls back to the JAVA_HOME cacerts file elsewhere. File
 * takes an explicit path and optional flags, and java-home locates cacerts under JAVA_HOME and
 * fails if it is missing. Show reports each of the four keys on its own line with a masked
 * password, and delete clears all four.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Links;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "trust-store",
        header = "Configures truststore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                TrustStore.Delete.class,
                TrustStore.Edit.class,
                TrustStore.Show.class
        })
public class TrustStore extends StandardCommand {

    @Command(name = "edit",
            header = "Configures truststore options that will be used throughout the CLI.",
            description = "All subsequent commands will use these settings.",
            subcommands = {
                    TrustStore.Edit.System.class,
                    Edit.FromFile.class,
                    Edit.FromJavaHome.class
            })
    static class Edit {

        @Command(name = "system",
                header = "Configures truststore to use the Operating System specific default truststore. On Mac the system trust store is " +
                        "accessed via the Keychain Access app. On Windows the system trust store is accessed " +
                        "via the Microsoft Management Console. On Linux there is no standardized trust store, " +
                        "so the cacerts file under @|bold $${JAVA_HOME}/lib/security/cacerts|@ will be used.")
        static class System extends GlobalConfigCommand {

            @Nullable
            @Option(names = "--password", description = "The password used to access the truststore.")
            String password;

            @Override
            public void run() {
                // The password is set before branching, so it applies on every platform, including
                // the path that delegates to FromJavaHome.
                OperatingSystem system = OperatingSystem.get();
                setValue(ConfigKeys.trustStorePassword(), password);
                // On macOS and Windows the store is chosen by type name alone, KeychainStore or
                // Windows-MY, with null passed for the file and provider keys.
                if (system == OperatingSystem.MacOS) {
                    setValue(ConfigKeys.trustStore(), null);
                    setValue(ConfigKeys.trustStoreProvider(), null);
                    setValue(ConfigKeys.trustStoreType(), "KeychainStore");
                } else if (system == OperatingSystem.Windows) {
                    setValue(ConfigKeys.trustStore(), null);
                    setValue(ConfigKeys.trustStoreProvider(), null);
                    setValue(ConfigKeys.trustStoreType(), "Windows-MY");
                } else {
                    // Every other system, Linux included, reuses the java-home subcommand by
                    // constructing it directly and running it. That path only sets the file key
                    // and leaves type and provider untouched. It throws CommandException when
                    // JAVA_HOME or its cacerts file cannot be found.
                    new FromJavaHome().run();
                }
            }
        }

        @SuppressWarnings("NullAway.Init")
        @Command(name = "file",
                header = "Configures truststore to point to a file.",
                description = "All subsequent commands will use this truststore.")
        static class FromFile extends GlobalConfigCommand {

            @Parameters(index = "0", description = "The path to the truststore file.")
            Path file;

            /**
             * These optional options stay null when omitted, and run still passes each one to
             * setValue.
             */
            @Nullable
            @Option(names = "--type", description = "The type of the truststore file.")
            String type;

            @Nullable
            @Option(names = "--provider", description = "The provider of the truststore.")
            String provider;

            @Nullable
            @Option(names = "--password", description = "The password used to access the truststore.")
            String password;

            @Override
            public void run() {
                printAction("Configuring truststore");
                // All four keys are set on every run, file first; an omitted type, provider or
                // password is passed as null instead of being skipped.
                setValue(ConfigKeys.trustStore(), file);
                setValue(ConfigKeys.trustStoreType(), type);
                setValue(ConfigKeys.trustStoreProvider(), provider);
                setValue(ConfigKeys.trustStorePassword(), password);
            }
        }

        @Command(name = "java-home",
                header = "Configures truststore to use the cacerts file in @|bold $${JAVA_HOME}/lib/security/cacerts|@.")
        static class FromJavaHome extends GlobalConfigCommand {

            @Override
            public void run() {
                printAction("Configuring the truststore");
                // fromJavaHomeEnv yields an Optional. An empty one becomes a CommandException
                // whose second argument is a hint telling the user to set JAVA_HOME, and a present
                // value is cast to JavaRuntime.
                JavaRuntime runtime = (JavaRuntime) JavaRuntime.fromJavaHomeEnv()
                        .orElseThrow(() -> new CommandException("Could not find a Java installation at JAVA_HOME",
                                Ansi.ansi().render("Set @|bold JAVA_HOME|@ to your java installation directory").toString()));

                // requireNonNull throws NullPointerException right away if the runtime has no home
                // path, instead of letting resolve fail later.
                Path javaHome = Objects.requireNonNull(runtime.getJavaHome());
                // Built one segment at a time so the platform separator is used; with JAVA_HOME at
                // /opt/jdk this gives /opt/jdk/lib/security/cacerts.
                Path cacerts = javaHome.resolve("lib").resolve("security").resolve("cacerts");
                // Only existence is checked, not readability or format. A missing file stops the
                // command before setValue, so no truststore key is set in that case.
                if (!Files.exists(cacerts)) {
                    throw new CommandException(new StringBuilder("Could not find a valid truststore at ").append(cacerts).toString(),
                            Ansi.ansi().render("Use @|bold keytool|@ to create your truststore").toString());
                }
                setValue(ConfigKeys.trustStore(), cacerts);
            }
        }
    }

    @Command(name = "show",
            header = "Displays the truststore setting from global configuration.",
            description = "Shows the currently configured truststore setting, if any.")
    static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the configured truststore");
            showValue(ConfigKeys.trustStore(), "There is no currently configured truststore file.", trustStore -> new StringBuilder("truststore is pointing to ").append(Links.link(trustStore)).toString());
            showValue(ConfigKeys.trustStoreType(), "There is no currently configured truststore type.", type -> new StringBuilder("truststore type is ").append(type).toString());
            showValue(ConfigKeys.trustStoreProvider(), "There is no currently configured truststore provider.", provider -> new StringBuilder("truststore provider is ").append(provider).toString());
            // The password formatter ignores its argument and prints a fixed mask, so show reveals
            // only that a password is set.
            showValue(ConfigKeys.trustStorePassword(), "There is no currently configured truststore password.", unused -> "truststore password is *******");
        }
    }

    @Command(name = "delete",
            header = "Removes truststore settings from global configuration.",
            description = "Truststore settings will no longer be used for HTTP requests.")
    static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            printAction("Removing the configured truststore");
            clearValue(ConfigKeys.trustStore());
            clearValue(ConfigKeys.trustStoreType());
            clearValue(ConfigKeys.trustStoreProvider());
            clearValue(ConfigKeys.trustStorePassword());
        }
    }
}
