/*
 * Configures an S3 bucket as the LST artifact store, with edit, show and delete subcommands. Edit
 * requires an "s3" URI with no key prefix, checked by S3URIConverter during argument parsing. It
 * stores that URI with the optional profile, region, endpoint override and SSL flag as the only
 * repository in LstArtifacts.artifactStore. Show prints the first repository URL, and delete
 * removes the "s3" entry under "lsts.artifacts".
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.CommandName;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.URLURIConverter;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ArtifactStoreProperty;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "s3",
        header = "Configures the S3 repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this S3 repository.",
        subcommands = {
                S3.Edit.class,
                S3.Delete.class,
                S3.Show.class
        }
)
public class S3 extends StandardCommand {
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. " +
                     "Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifactory repository."
    )
    static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                description = "The URL of the artifact repository that LSTs will be published to.",
                converter = S3URIConverter.class
        )
        URI uri;

        /**
         * Profile, region and endpoint are optional and are passed to ArtifactStore.S3 as null
         * when omitted.
         */
        @CommandLine.Option(names = {"--profile"}, description = "Use a specific profile from your credential file.")
        String profile;

        @CommandLine.Option(names = {"--region"}, description = "The region to use. Overrides config/env settings.")
        String region;

        /**
         * The endpoint override goes through the same URL converter used for Artifactory and Maven
         * URLs, not through the S3 scheme check.
         */
        @CommandLine.Option(names = {"--endpoint-url"}, description = "Override command's default URL with the given URL.", converter = URLURIConverter.class)
        URI endpointUrl;

        @CommandLine.Option(
                names = {"--skip-ssl"},
                defaultValue = "false",
                description = "If this parameter is included, SSL verification will be skipped."
        )
        boolean skipSsl;

        @Override
        public void run() {
            printAction("Configuring S3 LST source %s".formatted(uri));
            // Builds a store with only this S3 entry and a null volume. No existing repositories
            // are read or merged here.
            updateStore(LstArtifacts.artifactStore, new ArtifactStore(
                    List.of(new ArtifactStore.S3(uri, profile, region, endpointUrl, skipSsl)),
                    null
            ));
        }

        /**
         * Requires the {@code s3} scheme; the path portion of the URI must be empty, or just the root "/".
         */
        private static class S3URIConverter implements CommandLine.ITypeConverter<URI> {
            private static URI parseS3Uri(String uri) {
                try {
                    URI parsed = new URI(uri);
                    if (parsed.getScheme() == null || !parsed.getScheme().equalsIgnoreCase("s3")) {
                        throw new IllegalArgumentException("Unsupported S3 URI scheme: " + uri);
                    }
                    if (!parsed.getPath().isEmpty() && !parsed.getPath().equals("/")) {
                        throw new IllegalArgumentException("Key prefix is not supported: " + uri);
                    }
                    return parsed;
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // Converts syntax and validation failures into picocli type-conversion errors
                    // that carry the original message.
                    throw new CommandLine.TypeConversionException(e.getMessage());
                }
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public URI convert(String uri) {
                return parseS3Uri(uri);
            }
        }
    }


    @CommandLine.Command(
            name = "show",
            header = "Displays the S3 repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured S3 LST source");

            printStore(LstArtifacts.artifactStore, LstArtifacts.artifactStore.getNotConfiguredMessage(), store -> {
                // Prints only the first repository's URL and does not check that it is an S3
                // entry.
                if (store.getRepository() == null) {
                    return Ansi.ansi().render("There is no currently configured S3 LST source. @|bold " + CommandName.get() + " publish|@ will not work until one is configured.").toString();
                } else {
                    return "Artifacts are published to " + store.getRepository().getUrl();
                }
            });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the S3 repository configuration. " +
                     "The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured S3 LST source");
            // Removes the "s3" child of "lsts.artifacts"; the other artifact settings are not
            // named here.
            removeProperty(new ArtifactStoreProperty.ArtifactRepositoryProperty("lsts.artifacts", "s3"));
        }
    }

}
