/*
 * Manages the license key kept in the global CLI configuration under LicenseGate.licenseKey. Edit
 * verifies a supplied key and stores it. Generate decodes an Ed25519 private key, signs a
 * LicensedCustomer for a licensee and expiry date, checks the result with LicenseVerifier, then
 * prints it or stores it. Show reports the stored license and falls back to the license the gate
 * resolves. Delete removes the setting. Each subcommand reaches the stored value through the
 * inherited updateConfig, showConfig or removeConfig, and validation failures become a
 * CommandException with one suggestion per failure message.
 */
package io.moderne.cli.commands.config.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.LicenseGate;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.license.moderne.Moderne;
import io.moderne.cli.config.Versions;
import io.moderne.cli.crypto.license.CustomerLease;
import io.moderne.cli.crypto.license.LicenseSigner;
import io.moderne.cli.crypto.license.LicenseVerifier;
import io.moderne.cli.crypto.license.LicensedCustomer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bouncycastle.crypto.CryptoException;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;

import picocli.CommandLine;

/**
 * Parent command only: it has no run logic of its own, and the listed subcommands, including the
 * Moderne sync group, do all the work.
 */
@CommandLine.Command(name = "license",
        header = "Configure a license key.",
        description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant.",
        subcommands = {
                License.Delete.class,
                License.Edit.class,
                License.Generate.class,
                License.Show.class,
                Moderne.class,
        }
)
public class License extends StandardCommand {

    // Stores the given key. An invalid key is rejected unless --no-validate is set, in which case
    // it is stored without any message.
    @CommandLine.Command(name = "edit", header = "Configure the active user.", description = "A license key allows for running recipes on private repositories without a connection to a Moderne tenant.")
    public static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The license key, provided by Moderne support.")
        String license;

        /**
         * Hidden escape hatch: when true, a key that fails verification still reaches updateConfig
         * instead of raising an error.
         */
        @CommandLine.Option(names = "--no-validate", hidden = true, defaultValue = "false")
        boolean noValidate;

        @Override
        public void run() {
            printAction("Configuring the license key");

            Validated<LicensedCustomer> validate;
            // The verification result is kept so the failures can be listed below. For a valid
            // key, the decoded customer's summary is printed before the key is stored.
            if ((validate = LicenseVerifier.verify(license)).isValid()) {
                spec.commandLine().getOut().println(Objects.requireNonNull(validate.getValue()).print());
            } else if (!noValidate) {
                CommandException.Builder builder = CommandException.builder("Invalid license key").showStack(false);
                for (Validated.Invalid<LicensedCustomer> invalid : validate.failures()) {
                    builder.suggest(Ansi.ansi().render(invalid.getMessage()));
                }
                throw builder.build();
            }

            // Runs for a valid key, or for an invalid one when --no-validate is set. The raw key
            // text is stored, not the decoded customer.
            updateConfig(
                    LicenseGate.licenseKey,
                    license
            );
        }
    }

    @CommandLine.Command(name = "generate", header = "Generate a license key.",
            description = "Generates a signed license key for the given licensee and expiration date and prints it. " +
                    "The Ed25519 private key is read from the @|bold --private-key|@ option, which is interactive: " +
                    "pass the flag with no value to read the Base64-encoded raw 32 bytes from stdin (masked when on a TTY). " +
                    "This keeps the key off argv and out of process listings." +
                    "%nBy default the license is printed but NOT persisted to the active configuration — " +
                    "convenient when issuing a license for a prospect without overwriting your own. " +
                    "Pass @|bold --save|@ to also persist (equivalent to running @|bold ${ROOT-COMMAND-NAME} config license edit|@ with the generated key).")
    public static class Generate extends GlobalConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The licensee name.")
        String licensee;

        @CommandLine.Parameters(index = "1", description = "The expiration date in @|bold yyyyMMdd|@ format, e.g. 20270101.")
        String expirationDate;

        /**
         * With arity 0..1 and interactive, picocli prompts when the flag is given without a value.
         * If the flag is omitted entirely, the field stays null and the check below rejects it.
         */
        @CommandLine.Option(names = "--private-key", interactive = true, arity = "0..1", description = "Base64-encoded raw 32-byte Ed25519 private key. Pass the flag with no value to read from stdin (masked on a TTY).")
        @Nullable String privateKey;

        @CommandLine.Option(names = "--save", defaultValue = "false", description = "Persist the generated license as the active configuration.")
        boolean save;

        @Override
        public void run() {
            printAction("Generating a license key");

            // Null means the flag was never passed. Empty means nothing was entered at the prompt.
            // Both stop before any decoding.
            if (privateKey == null || privateKey.isEmpty()) {
                throw CommandException.builder(
                                "No private key provided. Pass @|bold --private-key|@ and supply the Base64-encoded raw 32-byte Ed25519 key on stdin or as the flag value.")
                        .showStack(false)
                        .build();
            }

            byte[] rawKey;
            try {
                // trim drops the newline or spaces left by pasting or piping. The basic decoder
                // rejects any other character outside the Base64 alphabet with
                // IllegalArgumentException.
                rawKey = Base64.getDecoder().decode(privateKey.trim());
            } catch (IllegalArgumentException e) {
                throw CommandException.builder("Private key is not valid Base64.").showStack(false).build();
            }

            // A raw Ed25519 private key is exactly 32 bytes. That is 44 Base64 characters with one
            // '=' of padding: 11 groups of 4 characters, the last group carrying 2 bytes.
            if (rawKey.length != 32) {
                throw CommandException.builder("Private key should be 32 bytes in length.")
                        .showStack(false)
                        .build();
            }

            LocalDate expiry;
            try {
                // BASIC_ISO_DATE reads yyyyMMdd, so "20270101" becomes 2027-01-01. It resolves
                // strictly, so an impossible date such as 20270230 also fails. Every parse or
                // conversion error is reported with the same format message.
                expiry = LocalDate.from(DateTimeFormatter.BASIC_ISO_DATE.parse(expirationDate));
            } catch (Exception e) {
                throw CommandException.builder("Expiration date must be in the format yyyyMMdd.")
                        .showStack(false)
                        .build();
            }

            LicensedCustomer customer = new LicensedCustomer(licensee, expiry, null);

            String signed;
            try {
                // Signing errors are wrapped with their cause kept, unlike the input errors above,
                // which hide the stack.
                signed = LicenseSigner.sign(customer, rawKey);
            } catch (CryptoException e) {
                throw CommandException.builder("Failed to sign license key").cause(e).build();
            }

            // Verify the generated key before reporting success.
            Validated<LicensedCustomer> verify = LicenseVerifier.verify(signed);
            // The freshly signed key must pass LicenseVerifier before it is printed or saved, so a
            // key the verifier rejects is never persisted or suggested for sending. Each failure
            // message becomes a suggestion.
            if (!verify.isValid()) {
                CommandException.Builder builder = CommandException.builder("Generated license failed validation")
                        .showStack(false);
                for (Validated.Invalid<LicensedCustomer> invalid : verify.failures()) {
                    builder.suggest(Ansi.ansi().render(invalid.getMessage()));
                }
                throw builder.build();
            }

            // Prints the summary of the customer decoded back from the signed key, not of the
            // object that was signed.
            spec.commandLine().getOut().println(Objects.requireNonNull(verify.getValue()).print());

            // With --save the key becomes the active license, the same as running edit with it.
            // Otherwise nothing is written, and the next-steps hint embeds the full signed key
            // inside the edit command the licensee should run.
            if (save) {
                updateConfig(
                        LicenseGate.licenseKey,
                        signed
                );
            } else {
                printNextSteps(Ansi.ansi().render(
                        "Send to licensee, who configures with @|bold %s config license edit %s|@".formatted(
                                CommandName.get(), signed)));
            }
        }
    }

    @CommandLine.Command(name = "show", header = "Displays information about the configured license key.")
    public static class Show extends GlobalConfigCommand {
        @CommandLine.Option(names = "--json", description = "(INCUBATING) Output license information in JSON. The format of this JSON is unsettled at this point, and the data structure" +
                "may change.")
        boolean json;

        /**
         * Reports the output as machine-readable whenever --json is set.
         */
        @Override
        public final boolean isHumanReadable() {
            return !json;
        }

        @Override
        public void run() {
            // Created up front but consulted only in the fallback, when the stored license fails
            // verification.
            LicenseGate gate = new LicenseGate();

            @Nullable String licensee;
            @Nullable String expiration;
            @Nullable String customer;
            List<Ansi> invalidLicenseMessages = new ArrayList<>();

            Validated<? extends CustomerLease> checkLicense;
            // First choice is the stored license. Its expiry comes from the lease's toString,
            // while the fallback below formats expiry as yyyyMMdd (for example 20270101), so the
            // two paths can print dates differently.
            if ((checkLicense = LicenseGate.verifyStoredLicense()).isValid()) {
                CustomerLease value = Objects.requireNonNull(checkLicense.getValue());
                licensee = value.getName();
                expiration = value.getLeaseExpiry().toString();
                customer = value.print();
            } else {
                // Failures are collected even if the fallback then succeeds. They are used only
                // when no customer is resolved.
                for (Validated.Invalid<? extends CustomerLease> invalid : checkLicense.failures()) {
                    invalidLicenseMessages.add(Ansi.ansi().render(invalid.getMessage()));
                }

                // Fall back to the license resolved by the gate
                Validated<?> diskResult;
                if ((diskResult = gate.getLicense()).isValid()) {
                    // The cast assumes the gate's valid value is a LicensedCustomer. Any other
                    // type would throw ClassCastException here.
                    LicensedCustomer value = (LicensedCustomer) Objects.requireNonNull(diskResult.getValue());
                    licensee = value.getName();
                    expiration = DateTimeFormatter.BASIC_ISO_DATE.format(Objects.requireNonNull(value.getExpiry()));
                    customer = value.print();
                } else {
                    for (Validated.Invalid<?> invalid : diskResult.failures()) {
                        invalidLicenseMessages.add(Ansi.ansi().render(invalid.getMessage()));
                    }
                    // Both checks failed, so every field stays null. Later, JSON reports
                    // valid=false and the text output raises the collected messages.
                    licensee = null;
                    expiration = null;
                    customer = null;
                }
            }

            if (json) {
                try {
                    // LinkedHashMap keeps the keys in insertion order: cliVersion, licensee,
                    // expiry, valid. Null licensee and expiry are written as JSON nulls.
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("cliVersion", Versions.getCliVersion());
                    data.put("licensee", licensee);
                    data.put("expiry", expiration);
                    // expiration is non-null exactly when one of the two verifications succeeded,
                    // so it doubles as the validity flag.
                    data.put("valid", expiration != null);
                    // Writes one pretty-printed object to the command's own output stream rather
                    // than to System.out.
                    new ObjectMapper()
                            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                            .writerWithDefaultPrettyPrinter()
                            .writeValues(spec.commandLine().getOut())
                            .write(data);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to serialize license information to JSON").cause(e).build();
                }
            } else {
                printAction("Retrieving the configured license key");
                // The formatter ignores the stored value and returns the verified customer
                // summary. When showConfig invokes it for a key that failed both checks, it throws
                // with every collected failure message as a suggestion.
                showConfig(LicenseGate.licenseKey, licensee != null ? "Licensed to " + licensee : "No license key is configured.",
                        value -> {
                            if (customer != null) {
                                return customer;
                            } else {
                                CommandException.Builder builder = CommandException.builder("Invalid license key").showStack(false);
                                for (Ansi invalidLicenseMessage : invalidLicenseMessages) {
                                    builder.suggest(invalidLicenseMessage);
                                }
                                throw builder.build();
                            }
                        });
            }
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured license key.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            // Removes the setting without checking whether a key is present or valid.
            printAction("Removing the configured license key.");
            removeConfig(LicenseGate.licenseKey);
        }
    }
}
