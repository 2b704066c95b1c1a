/*
 * Implements the trust-store command group, which writes, prints and removes four truststore
 * settings: file, type, provider and password. Edit offers three ways to fill them: system picks a
 * keystore type from the detected operating system, file stores user-given values, and the
 * deprecated java-home resolves the cacerts file under JAVA_HOME. Show prints each setting and
 * checks that at least one exists, and Delete clears all four. Successful edits and Show end in
 * applyVerbose, which resets the truststore state in SystemProperties.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.SystemProperties;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

import static io.moderne.cli.config.SystemProperties.TRUST_STORE;
import static io.moderne.cli.config.SystemProperties.TRUST_STORE_PASSWORD;
import static io.moderne.cli.config.SystemProperties.TRUST_STORE_PROVIDER;
import static io.moderne.cli.config.SystemProperties.TRUST_STORE_TYPE;

@CommandLine.Command(
        name = "trust-store",
        header = "Configures truststore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {
                TrustStore.Delete.class,
                TrustStore.Edit.class,
                TrustStore.Show.class,
        }
)
public class TrustStore extends StandardCommand {
    // Grouping node with no run method; picocli dispatches to system, file or java-home.
    @CommandLine.Command(
            name = "edit",
            header = "Configures truststore options that will be used throughout the CLI.",
            description = "All subsequent commands will use these settings.",
            subcommands = {
                    Edit.System.class,
                    Edit.FromFile.class,
                    Edit.FromJavaHome.class
            }
    )
    static class Edit {

        // The nested class name System shadows java.lang.System inside TrustStore.Edit, so a bare
        // System reference there resolves to this class.
        @CommandLine.Command(
                name = "system",
                header = "Configures trust store to use the Operating System specific default trust store.\n" +
                        "On Mac the system trust store is accessed via the Keychain Access app.\n" +
                        "On Windows the system trust store is accessed via the Microsoft Management Console.\n" +
                        "On Linux, the default Java trust store location will typically be symlinked to the " +
                        "distribution's system trust store which is based on the system's cacerts IF using a JVM " +
                        "installed via the package manager, otherwise the trust store packaged with the JVM will " +
                        "be used."
        )
        static class System extends GlobalConfigCommand {

            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names = "--password",
                    description = "The password used to access the truststore."
            )
            @Nullable
            String password;

            @CommandLine.Mixin
            Http.VerboseValidation validation;

            @Override
            public void run() {
                // Detects the host OS once; the password is written before the branch, so every
                // platform stores the given value, or null if it was omitted.
                OperatingSystem si = OperatingSystem.get();
                set(TRUST_STORE_PASSWORD, password);
                // All three branches null out file and provider and differ only in type:
                // KeychainStore on macOS, Windows-MY on Windows, and null on any other system such
                // as Linux.
                if (si == OperatingSystem.MacOS) {
                    set(TRUST_STORE, null);
                    set(TRUST_STORE_PROVIDER, null);
                    set(TRUST_STORE_TYPE, "KeychainStore");
                } else if (si == OperatingSystem.Windows) {
                    set(TRUST_STORE, null);
                    set(TRUST_STORE_PROVIDER, null);
                    set(TRUST_STORE_TYPE, "Windows-MY");
                } else {
                    set(TRUST_STORE, null);
                    set(TRUST_STORE_PROVIDER, null);
                    set(TRUST_STORE_TYPE, null);
                }
                // Runs after the writes on every platform, so the truststore reset follows the
                // final values.
                applyVerbose(validation.showStackTrace);
            }
        }

        @CommandLine.Command(
                name = "file",
                header = "Configures truststore to point to a file.",
                description = "All subsequent commands will use this truststore."
        )
        static class FromFile extends GlobalConfigCommand {
            /**
             * Positional path stored as given; unlike java-home, no Files.exists check is made.
             */
            @SuppressWarnings("unused")
            @CommandLine.Parameters(
                    index = "0",
                    description = "The absolute path to the truststore file."
            )
            Path file;

            /**
             * Omitted options remain null and are still passed to set alongside the file, so each
             * run writes all four keys.
             */
            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names= "--type",
                    description = "The type of the truststore file."
            )
            @Nullable
            String type;

            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names= "--provider",
                    description = "The provider of the truststore."
            )
            @Nullable
            String provider;

            @SuppressWarnings("unused")
            @CommandLine.Option(
                    names = "--password",
                    description = "The password used to access the truststore."
            )
            @Nullable
            String password;

            @CommandLine.Mixin
            Http.VerboseValidation validation;

            @Override
            public void run() {
                printHeader("Configuring truststore");
                set(TRUST_STORE, file);
                set(TRUST_STORE_TYPE, type);
                set(TRUST_STORE_PROVIDER, provider);
                set(TRUST_STORE_PASSWORD, password);
                // Same tail as system: the reset and the flag update come after all four writes.
                applyVerbose(validation.showStackTrace);
            }
        }

        // @Deprecated only marks the class for Java tooling; the command stays registered under
        // edit. The $${ in the header escapes picocli's variable interpolation, so the literal
        // ${JAVA_HOME} is printed.
        @Deprecated
        @CommandLine.Command(
                name = "java-home",
                header = "(DEPRECATED) Configures truststore to use the cacerts file in @|bold `$${JAVA_HOME}/lib/security/cacerts`|@.",
                description = "Instead, use the `file` subcommand to set the trust store to an arbitrary location." +
                        "The $JAVA_HOME variable is resolved once at configuration time, the path won't be updated at runtime if JAVA_HOME has changed."
        )
        static class FromJavaHome extends GlobalConfigCommand {
            @CommandLine.Mixin
            Http.VerboseValidation validation;

            @Override
            public void run() {
                printHeader("Configuring the truststore");
                // Fails with a CommandException carrying a hint to set JAVA_HOME when no runtime
                // is found there; requireNonNull below turns a runtime without a home path into a
                // NullPointerException.
                JavaRuntime runtime = JavaRuntime.javaHome().orElseThrow(() -> new CommandException(
                        "Could not find a Java installation at JAVA_HOME",
                        Ansi.ansi().render("Set @|bold JAVA_HOME|@ to your java installation directory").toString()
                ));
                Path javaHomePath = Objects.requireNonNull(runtime.getJavaHome());

                // Builds JAVA_HOME/lib/security/cacerts; for example, /opt/jdk becomes
                // /opt/jdk/lib/security/cacerts, and the path is fixed at configuration time.
                Path cacertsPath = javaHomePath.resolve("lib").resolve("security").resolve("cacerts");
                // Only the file key is written on success, so type, provider and password keep
                // their stored values; a missing file aborts with a keytool hint before any write.
                if (Files.exists(cacertsPath)) {
                    set(SystemProperties.TRUST_STORE, cacertsPath);
                    applyVerbose(validation.showStackTrace);
                } else {
                    throw new CommandException(
                            "Could not find a valid truststore at " + cacertsPath,
                            Ansi.ansi().render("Use @|bold keytool|@ to create your truststore").toString()
                    );
                }
            }
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the truststore setting from global configuration.",
            description = "Shows the currently configured truststore setting, if any."
    )
    static class Show extends GlobalConfigCommand {
        @SuppressWarnings("unused")
        @CommandLine.Mixin
        Http.VerboseValidation validation;

        @Override
        public void run() {
            printHeader("Retrieving the configured truststore");
            // Same layout as key-store show: a fallback message for each unset setting, with the
            // file shown through Links.link.
            printPropertyValue(TRUST_STORE, "There is no currently configured truststore file.",
                    file -> "truststore is pointing to " + Links.link(file));
            printPropertyValue(TRUST_STORE_TYPE, "There is no currently configured truststore type.",
                    type -> "truststore type is " + type);
            printPropertyValue(TRUST_STORE_PROVIDER, "There is no currently configured truststore provider.",
                    provider -> "truststore provider is " + provider);
            // The formatter ignores its argument and prints a fixed mask, never the stored
            // password.
            printPropertyValue(TRUST_STORE_PASSWORD, "There is no currently configured truststore password.",
                    provider -> "truststore password is *******");
            // True if any one of the four settings is non-null; for example, after system on macOS
            // the KeychainStore type alone makes this pass.
            checkConfigured(TRUST_STORE.get() != null || TRUST_STORE_TYPE.get() != null || TRUST_STORE_PROVIDER.get() != null || TRUST_STORE_PASSWORD.get() != null);
            applyVerbose(validation.showStackTrace);
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes truststore settings from global configuration.",
            description = "Truststore settings will no longer be used for HTTP requests."
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured truststore");
            // Clears all four keys; this command has no --stacktrace mixin and does not call
            // applyVerbose.
            clear(TRUST_STORE);
            clear(TRUST_STORE_TYPE);
            clear(TRUST_STORE_PROVIDER);
            clear(TRUST_STORE_PASSWORD);
        }
    }

    // Shared tail of the edit paths and show: resetTrustStore discards the truststore state held
    // by SystemProperties, then setVerbose receives the --stacktrace flag.
    private static void applyVerbose(boolean verbose) {
        SystemProperties.resetTrustStore();
        SystemProperties.setVerbose(verbose);
    }
}
