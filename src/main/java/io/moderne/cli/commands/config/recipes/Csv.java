/*
 * Implements csv sync, which replaces the locally installed recipe marketplace CSV with one read
 * from a file URI or fetched over HTTP(S). The content first goes to a temporary file beside the
 * target and is parsed with RecipeMarketplaceReader to reject invalid input. Only then is it moved
 * over the installed file, so a failed download or a bad CSV leaves the previous marketplace in
 * place, and the temporary file is removed on every path.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.PathToUriConverter;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.fusesource.jansi.Ansi;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.marketplace.RecipeMarketplaceReader;

import picocli.CommandLine;

@CommandLine.Command(name = "csv",
        header = "Manage the recipe marketplace via a Recipe Marketplace CSV.",
        description = "",
        descriptionHeading = " ",
        subcommands = Csv.Sync.class
)
public class Csv extends StandardCommand {

    @CommandLine.Command(name = "sync",
            header = "Synchronizes the local CLI recipe marketplace from a Recipe Marketplace CSV.",
            description = "Downloads or copies a Recipe Marketplace CSV from the given URI and installs it as " +
                          "the local CLI marketplace, replacing any existing marketplace state. " +
                          "See https://docs.example/user-documentation/cli/references/recipes-csv/#csv-format."
    )
    public static class Sync extends StandardCommand {

        @CommandLine.Parameters(index = "0", description = "The URI (local file or remote URL) of the recipes CSV.", converter = PathToUriConverter.class)
        public URI csv;

        /**
         * Source of the installed CSV path, whose parent directory is created if absent and also
         * holds the temporary file.
         */
        @VisibleForTesting
        private RecipeMarketplaceConfiguration marketplaceConfiguration = new RecipeMarketplaceConfiguration();

        @VisibleForTesting
        private @Nullable HttpSender httpSender;

        @Override
        public void run() {
            printAction("Synchronizing the recipe marketplace from " + csv);

            Path localCsv = marketplaceConfiguration.getRecipesCsv();
            FileUtils.createDirectoriesIfNotExists(localCsv.getParent());

            Path tempCsv;
            try {
                // The temporary file is created in the target's own directory so the later move
                // stays on one filesystem, which an atomic move requires.
                tempCsv = Files.createTempFile(localCsv.getParent(), ".recipes-", ".csv");
            } catch (IOException e) {
                throw new CommandException("Could not create temporary file for CSV download", e);
            }

            try {
                String scheme = csv.getScheme();
                // Scheme comparison ignores case; a URI without a scheme has a null scheme,
                // matches no branch and is rejected as unsupported.
                if ("file".equalsIgnoreCase(scheme)) {
                    Path source = Path.of(csv);
                    if (!Files.exists(source)) {
                        throw CommandException.builder("CSV file not found: " + source)
                                .showStack(false)
                                .build();
                    }
                    Files.copy(source, tempCsv, StandardCopyOption.REPLACE_EXISTING);
                } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    HttpSender httpSender = this.httpSender;
                    // The tenant-specific sender is used only when the URI's host and port equal
                    // the configured tenant's API host; any other host, or no configured tenant,
                    // gets the default sender.
                    if (Tenant.CONFIGURED.isPresent()) {
                        Tenant tenant = Tenant.CONFIGURED.get();
                        if (HttpUtils.hostPortEquals(csv, tenant.getApiHost())) {
                            httpSender = HttpUtils.tenantHttpSender(tenant);
                        } else {
                            httpSender = HttpUtils.defaultHttpSender();
                        }
                    } else {
                        httpSender = HttpUtils.defaultHttpSender();
                    }
                    try (HttpSender.Response response = httpSender.send(
                            httpSender.get(csv.toString()).build())) {
                        int statusCode = response.getCode();
                        // These four codes raise EndpointNotSupportedException, a RuntimeException
                        // carrying the status, rather than a CommandException; other non-success
                        // codes such as 500 get the generic download failure below.
                        if (statusCode == 400 || statusCode == 401 || statusCode == 403 || statusCode == 404) {
                            throw new EndpointNotSupportedException(statusCode, csv);
                        }
                        if (!response.isSuccessful()) {
                            throw CommandException.builder("Failed to download recipe marketplace CSV from " + csv + " (HTTP " + statusCode + ")")
                                    .showStack(false)
                                    .build();
                        }
                        // The whole body is read into memory and overwrites the empty temporary
                        // file.
                        Files.write(tempCsv, response.getBodyAsBytes());
                    }
                } else {
                    throw CommandException.builder("Unsupported URI scheme '" + scheme + "' for " + csv)
                            .showStack(false)
                            .build();
                }

                // Validate the CSV before replacing the local marketplace
                try {
                    // Any exception while parsing, not only I/O errors, is reported as an invalid
                    // CSV, and the installed file is left untouched.
                    new RecipeMarketplaceReader().fromCsv(tempCsv);
                } catch (Exception e) {
                    throw CommandException.builder("The file at " + csv + " is not a valid Recipe Marketplace CSV")
                            .showStack(false)
                            .build();
                }

                try {
                    // Tries an atomic replace first; if the filesystem cannot do that, falls back
                    // to an ordinary replacing move.
                    Files.move(tempCsv, localCsv, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tempCsv, localCsv, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                // CommandExceptions thrown above are not IOExceptions and pass through unchanged;
                // only I/O failures from copy, write or move are wrapped here.
                throw new CommandException("Failed to install recipe marketplace from " + csv, e);
            } finally {
                try {
                    // After a successful move the temporary path no longer exists and this does
                    // nothing; on failure it removes the partial file, and a delete error is
                    // ignored so it cannot replace the exception already in flight.
                    Files.deleteIfExists(tempCsv);
                } catch (IOException ignored) {
                }
            }

            printNextSteps(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes list|@ to see the updated marketplace"));
        }

        /**
         * Thrown for 400, 401, 403 and 404 responses; it keeps the status code next to a message
         * naming the endpoint.
         */
        public static class EndpointNotSupportedException extends RuntimeException {
            private final int statusCode;

            public EndpointNotSupportedException(int statusCode, URI endpoint) {
                super("Recipe marketplace CSV endpoint at " + endpoint + " responded with HTTP " + statusCode);
                this.statusCode = statusCode;
            }
        }
    }
}
