/*
 * Configures an Azure Blob Storage container as the LST artifact store, with edit, show and delete
 * subcommands. Edit validates the container URL through AzureBlobURIConverter while picocli parses
 * arguments, before run executes. It then takes at most one of a connection string or SAS token
 * and writes a single-entry ArtifactStore. Show prints the first configured repository URL. Delete
 * removes the "azure-blob" entry under "lsts.artifacts".
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.CommandName;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ArtifactStoreProperty;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "azure-blob",
        header = "Configures the Azure Blob Storage container that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Azure Blob Storage container. " +
                      "If neither --connection-string nor --sas-token is provided, DefaultAzureCredential is used " +
                      "(managed identity, workload identity, environment variables, or Azure CLI login).",
        subcommands = {
                AzureBlob.Edit.class,
                AzureBlob.Delete.class,
                AzureBlob.Show.class
        }
)
public class AzureBlob extends StandardCommand {

    @CommandLine.Command(
            name = "edit",
            header = "Configures the Azure Blob Storage container that LSTs will be published to and downloaded from. " +
                     "Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this Azure Blob Storage container."
    )
    static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                description = "The Azure Blob container URL that LSTs will be published to. " +
                              "Must be of the form `https://{account}.blob.core.windows.net/{container}`.",
                converter = AzureBlobURIConverter.class
        )
        URI uri;

        /**
         * The group is exclusive by default, so --connection-string and --sas-token cannot be
         * combined. When neither is given, this field is null and both credential values passed on
         * are null.
         */
        @CommandLine.ArgGroup
        Authentication authentication;

        @Override
        public void run() {
            printAction("Configuring Azure Blob LST source %s".formatted(uri));
            String sas = authentication == null ? null : authentication.sasToken;
            // Strips a single leading '?' so a token copied with its query marker still works:
            // "?sv=abc" becomes "sv=abc". A token without '?' is passed through unchanged.
            if (sas != null && sas.startsWith("?")) {
                sas = sas.substring(1);
            }
            // The new store holds only this container and a null volume. Nothing is read from the
            // existing store here, unlike the merging add commands for Artifactory and Maven.
            updateStore(LstArtifacts.artifactStore, new ArtifactStore(
                    List.of(new ArtifactStore.AzureBlob(
                            uri,
                            authentication == null ? null : authentication.connectionString,
                            sas,
                            false
                    )),
                    null
            ));
        }

        private static class Authentication {
            @CommandLine.Option(
                    names = { "--connection-string" },
                    description = "Azure Storage connection string (from the storage account's Access keys page)."
            )
            String connectionString;

            @CommandLine.Option(
                    names = { "--sas-token" },
                    description = "Shared Access Signature token granting read+write+list access to the container. " +
                                  "Provide the query-string portion only (without leading '?')."
            )
            String sasToken;
        }

        /**
         * Validates an Azure Blob container URL of the form
         * {@code https://{account}.blob.core.windows.net/{container}} and returns it unchanged.
         */
        static class AzureBlobURIConverter implements CommandLine.ITypeConverter<URI> {
            /**
             * Validation runs in a fixed order: scheme, then host, then path. The path must name
             * exactly one container, with an optional trailing slash, and the original URI is
             * returned unchanged. For example, ".../lsts/" is accepted and keeps its slash,
             * ".../lsts/sub" is rejected as a key prefix, and a bare host is rejected for having
             * no container.
             */
            private static URI parseBlobUri(String uri) {
                try {
                    URI parsed = new URI(uri);
                    String scheme = parsed.getScheme();
                    // The scheme comparison ignores case, so "HTTPS" passes. A missing scheme, for
                    // example a relative string, is rejected.
                    if (scheme == null || !scheme.equalsIgnoreCase("https")) {
                        throw new IllegalArgumentException("Azure Blob URL must use https: " + uri);
                    }
                    String host = parsed.getHost();
                    // String.endsWith is case-sensitive, so the host must end with the lowercase
                    // suffix exactly.
                    if (host == null || !host.endsWith(".blob.core.windows.net")) {
                        throw new IllegalArgumentException("Azure Blob URL must point to *.blob.core.windows.net: " + uri);
                    }
                    String path = parsed.getPath();
                    if (path == null || path.isEmpty() || path.equals("/")) {
                        throw new IllegalArgumentException("Container name is required: " + uri);
                    }
                    // Removes one leading and one trailing slash before the check, so "/c/" yields
                    // "c". Any slash left means more than one path segment.
                    String container = path.startsWith("/") ? path.substring(1) : path;
                    if (container.endsWith("/")) {
                        container = container.substring(0, container.length() - 1);
                    }
                    if (container.contains("/")) {
                        throw new IllegalArgumentException("Key prefix within the container is not supported: " + uri);
                    }
                    return parsed;
                } catch (URISyntaxException | IllegalArgumentException e) {
                    throw new CommandLine.TypeConversionException(e.getMessage());
                }
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public URI convert(String uri) {
                return parseBlobUri(uri);
            }
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Azure Blob LST repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Azure Blob LST source");

            printStore(LstArtifacts.artifactStore, LstArtifacts.artifactStore.getNotConfiguredMessage(), store -> {
                // Only the first repository's URL is printed, and its type is not checked against
                // Azure Blob.
                if (store.getRepository() == null) {
                    return Ansi.ansi().render("There is no currently configured Azure Blob LST source. @|bold " + CommandName.get() + " publish|@ will not work until one is configured.").toString();
                } else {
                    return "Artifacts are published to " + store.getRepository().getUrl();
                }
            });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the Azure Blob LST repository configuration. " +
                     "The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Azure Blob LST source");
            // Removes only the "azure-blob" child under "lsts.artifacts", leaving other artifact
            // entries to that property's handling.
            removeProperty(new ArtifactStoreProperty.ArtifactRepositoryProperty("lsts.artifacts", "azure-blob"));
        }
    }
}
