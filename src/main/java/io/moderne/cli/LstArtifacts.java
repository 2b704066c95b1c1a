/*
 * Downloads and installs LST jars: it resolves where the jar lives, which can mean asking Moderne
 * over GraphQL, then copies it from a local path, S3, Azure Blob Storage or an HTTP artifact
 * repository. The downloaded file is checked to be a zip and then either extracted through the
 * shared cache dir and symlinked, or extracted straight into the output dir with a
 * publish.properties file. The configured artifact store picks the credentials and endpoints, and
 * clients are reused through ClientCache, keyed by base URL or container endpoint. findLstUri
 * stores the remote URI on the publication, and resolveLst later reads it from there, so the first
 * must run before the second when the URI is not already known.
 */
package io.moderne.cli;

import com.azure.core.util.HttpClientOptions;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.BlobUrlParts;
import com.azure.storage.blob.models.BlobStorageException;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ArtifactStoreProperty;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.RequiredProperty;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.http.HttpTransferManager;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.utils.AttributeMap;

/**
 * Locates, downloads and installs LST artifacts from the configured artifact stores.
 */
public final class LstArtifacts {
    /**
     * Settings key "lsts.artifacts"; the strings passed here are the message and the config
     * commands that accompany a missing store. Every lookup in this class calls isPresent before
     * get, so a missing store falls back to null or default clients.
     */
    public static final RequiredProperty<ArtifactStore> artifactStore = RequiredProperty.require(new ArtifactStoreProperty("lsts.artifacts"),
            "No LST artifact store configured",
            "Run @|bold " + CommandName.get() + " config lsts artifacts artifactory edit|@ to configure Artifactory.",
            "Run @|bold " + CommandName.get() + " config lsts artifacts maven edit|@ to configure a Maven-formatted artifact repository.",
            "Run @|bold " + CommandName.get() + " config lsts artifacts s3 edit|@ to configure a S3 artifact repository.");

    public static @Nullable ArtifactRepository findRepository(@Nullable RepositorySpec<RepositoryDirectory.Partition> spec, URI downloadUrl) {
        if (artifactStore.isPresent(spec)) {
            for (ArtifactStore.ArtifactRepository remoteRepo : artifactStore.get(spec).getRepositories()) {
                ArtifactRepository mavenRepo = remoteRepo.toRemoteArtifactRepository();
                if (HttpUtils.hostPortEquals(mavenRepo.getUrl(), downloadUrl)) {
                    return mavenRepo;
                }
            }
        }
        return null;
    }

    /**
     * Build an S3 client that matches a specific S3 URL, using the configured S3 repository
     * settings if available.
     *
     * @param s3Url The S3 URL to match against configured repositories
     * @return An S3AsyncClient configured with the appropriate credentials and settings
     */
    public static S3AsyncClient s3ClientForUrl(URI s3Url) {
        // Passing null asks for the store without a repository spec. Only S3 entries are
        // considered, and the first one with a matching host and port wins.
        if (artifactStore.isPresent(null)) {
            for (ArtifactStore.ArtifactRepository repo : artifactStore.get(null).getRepositories()) {
                if (repo instanceof ArtifactStore.S3) {
                    ArtifactStore.S3 s3ArtifactStore = (ArtifactStore.S3) repo;
                    if (HttpUtils.hostPortEquals(s3ArtifactStore.getUrl(), s3Url)) {
                        return buildS3Client(s3ArtifactStore);
                    }
                }
            }
        }
        // Default: use default AWS credentials chain
        return S3AsyncClient.create();
    }

    /**
     * Parses the configured cache path: it expands a leading ~, makes the path absolute, creates
     * it if absent, rejects a non-directory, and returns the canonical form. Path::toString writes
     * the value back out.
     */
    public static final Property<Path> cacheDir = new ObjectProperty<>(
            "lsts.cache-dir",
            (name, value) -> {
                Path directory = Path.of(value);

                // Expand the home directory if the path starts with ~
                if (directory.toString().startsWith("~")) {
                    // The ^ anchor replaces only the leading ~. quoteReplacement keeps a home path
                    // containing $ or backslashes from being read as group references, so "~/lsts"
                    // becomes the home directory followed by "/lsts".
                    directory = Path.of(directory.toString().replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
                }
                Path absoluteDirectory = directory.toAbsolutePath();
                // Creation is tried first; if the path already exists as a regular file nothing is
                // created, and the isDirectory check below then reports it.
                if (!Files.exists(absoluteDirectory)) {
                    try {
                        Files.createDirectories(absoluteDirectory);
                    } catch (IOException e) {
                        throw new CommandException("Failed to create LST cache directory: " + absoluteDirectory, e);
                    }
                }
                if (!Files.isDirectory(absoluteDirectory)) {
                    throw new CommandException("LST cache path exists but is not a directory: " + absoluteDirectory);
                }

                try {
                    // Canonicalizing resolves symlinks and "..", so the links made in resolveLst
                    // point at the real cache location.
                    return absoluteDirectory.toFile().getCanonicalFile().toPath();
                } catch (IOException e) {
                    throw new CommandException("Failed to canonicalize the LST cache directory path", e);
                }
            },
            Path::toString
    );

    /**
     * Read an LST from the artifact repository into the output directory.
     *
     * @param repositorySpec The repository publication record containing the URI of the LST in the artifact repository.
     * @param outputDir The local directory to install the LST into.
     */
    @SneakyThrows
    public static Path resolveLst(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path outputDir, ClientCache cache) throws IOException {
        // The remote URI must already be on the publication, for example set by findLstUri.
        URI downloadUrl = repositorySpec.getPublication().getRemoteUri();
        if (downloadUrl == null) {
            throw new IllegalStateException("No LST URI found.");
        }
        // The jar name is the last path segment, so ".../app/1.0/app-1.0-ast.jar" gives
        // "app-1.0-ast.jar"; a path ending in '/' gives an empty name.
        String lstJarName = downloadUrl.getPath().substring(downloadUrl.getPath().lastIndexOf('/') + 1);
        // A null cache dir means caching is off, and the direct-download branch below runs.
        Path lstCache = cacheDir.get();
        if (lstCache != null) {
            // The LST is extracted under the cache dir and the returned directory is reused.
            // outputDir is then made a symbolic link to it, and Files.createSymbolicLink fails if
            // outputDir already exists.
            Path downloadDir = LstDownloader.ensureExtracted(repositorySpec, downloadUrl, lstJarName, lstCache, downloadUrl, repositorySpec.getPublication().getPublished(), cache);
            // Only the parent is created, because the link itself must occupy the outputDir name.
            Files.createDirectories(outputDir.getParent());
            Files.createSymbolicLink(outputDir, downloadDir);
            return outputDir;
        }
        // Cache disabled: download directly into the output directory, extract the JAR,
        // and delete the downloaded JAR afterwards.
        FileUtils.createDirectoriesIfNotExists(outputDir);
        // The random id and leading dot give the temporary jar a name that cannot clash with
        // extracted entries.
        Path tmpJar = outputDir.resolve(".download-" + IdGenerator.randomId() + ".jar");
        try {
            downloadJar(repositorySpec, downloadUrl, tmpJar, cache);
            LstJarFile.extractTo(tmpJar, outputDir);
        } finally {
            // Runs on success and failure, so the jar never stays beside the extracted files.
            Files.deleteIfExists(tmpJar);
        }
        // Records where the LST came from and when it was published, next to the extracted
        // content.
        writePublishProperties(outputDir, downloadUrl, repositorySpec.getPublication().getPublished());
        return outputDir;
    }

    /**
     * Picks the transport from the URI. A null scheme is read as a local path, then "file", then
     * "s3", then Azure, and anything else goes over HTTP. Azure is tested before the generic
     * branch so that https blob URLs do not fall into it. The result is then checked to be a zip.
     */
    @SneakyThrows
    static void downloadJar(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, URI downloadUrl, Path downloadFile, ClientCache cache) {
        try {
            if (downloadUrl.getScheme() == null) {
                // With no scheme the whole URI string is the file path. Files.copy without
                // REPLACE_EXISTING fails if downloadFile already exists.
                Files.copy(Path.of(downloadUrl.toString()), downloadFile);
            } else if (downloadUrl.getScheme().equalsIgnoreCase("file")) {
                Files.copy(Path.of(downloadUrl), downloadFile);
            } else if (downloadUrl.getScheme().equalsIgnoreCase("s3")) {
                // Uses the spec's single configured repository when it is S3, not a host match as
                // in s3ClientForUrl.
                ArtifactStore.S3 s3 = findS3Store(repositorySpec);
                String stoken = s3 != null ? s3.getUrl().toString() : baseUrlOf(downloadUrl);
                S3AsyncClient s3Client = cache.s3Client(stoken, () ->
                        s3 != null ? buildS3Client(s3) : S3AsyncClient.create());
                try (S3TransferManager xferMgr = S3TransferManager.builder()
                        .s3Client(s3Client)
                        .build()) {
                    // Bucket and key come from parsing the URI; the Optional get calls throw if
                    // either is absent.
                    S3Uri s3Uri = s3Client.utilities().parseUri(downloadUrl);
                    try {
                        // join blocks until the transfer ends, and failures arrive wrapped in
                        // CompletionException. A versionId query parameter selects an object
                        // version; null leaves it unset.
                        xferMgr.downloadFile(
                                        DownloadFileRequest.builder()
                                                .getObjectRequest(getObjectRequest -> getObjectRequest
                                                        .bucket(s3Uri.bucket().get())
                                                        .key(s3Uri.key().get())
                                                        .versionId(s3Uri.firstMatchingRawQueryParameter("versionId").orElse(null)))
                                                .destination(downloadFile).build())
                                .completionFuture().join();
                    } catch (CompletionException e) {
                        if (e.getCause() instanceof SdkException) {
                            throw new IOException("Unable to complete S3 request to " +
                                                  downloadUrl.toString().replace(downloadUrl.getPath(), "") +
                                                  " : " + e.getCause().getMessage(), e.getCause());
                        } else {
                            // Failures with other causes propagate unchanged.
                            throw e;
                        }
                    }
                }
            } else if (isAzureBlobUrl(downloadUrl)) {
                try {
                    // The blob client comes from the per-container cache, using the Azure store
                    // configured for this spec, if any.
                    BlobTransfer.builder()
                            .setBlobClient(cachedBlobClient(cache, findAzureBlobStore(repositorySpec), downloadUrl))
                            .build()
                            .download(downloadFile);
                } catch (BlobStorageException e) {
                    // Storage errors become IOExceptions, and the message again shows the URL
                    // without its path.
                    throw new IOException("Unable to complete Azure Blob request to " +
                                          downloadUrl.toString().replace(downloadUrl.getPath(), "") +
                                          " : " + e.getMessage(), e);
                }
            } else {
                // The repository is matched by host and port and may be null; the HTTP client is
                // cached per repository URL, or per scheme plus authority when none matches.
                ArtifactRepository repository = findRepository(repositorySpec, downloadUrl);
                CloseableHttpClient httpClient = cache.httpClient(
                        repository != null ? repository.getUrl().toString() : baseUrlOf(downloadUrl),
                        () -> HttpUtils.artifactRepositoryHttpClient(repository));
                HttpTransferManager.builder()
                        .httpClient(httpClient)
                        .build()
                        .download(downloadUrl, downloadFile);
                // Only HTTP downloads are scrubbed, so any bytes a server puts before the archive
                // are removed before the zip check.
                scrubZipPrefix(downloadFile);
            }
        } catch (IOException | RuntimeException e) {
            // A partially written file is removed before the error is rethrown, so a failed
            // download leaves no file behind.
            Files.deleteIfExists(downloadFile);
            throw e;
        }

        try {
            // Opening the file as a zip file system proves it is a readable archive; closing it
            // releases the file for extraction or deletion.
            FileSystem jarFs = FileSystems.newFileSystem(downloadFile);
            if (jarFs != null) {
                jarFs.close();
            }
        } catch (IOException e) {
            Files.deleteIfExists(downloadFile);
            throw new InvalidJarException("Downloaded file is not a valid JAR", e);
        } catch (ProviderNotFoundException e) {
            Files.deleteIfExists(downloadFile);
            throw new InvalidJarException("Downloaded file is not a valid JAR", new IOException(e));
        }
    }

    /**
     * A file that starts with "PK" is left alone. Otherwise the bytes from the first line starting
     * with "PK" onward are copied to a sibling file, which then replaces the original.
     */
    private static void scrubZipPrefix(Path downloadFile) throws IOException {
        // Check if the file already starts with a ZIP signature.
        // If so, it's already a valid ZIP/JAR and we must not skip any bytes.
        byte[] magic = new byte[2];
        try (InputStream in = Files.newInputStream(downloadFile)) {
            if (in.read(magic) == 2 && magic[0] == 'P' && magic[1] == 'K') {
                return;
            }
        }

        Path temp = downloadFile.resolveSibling(downloadFile.getFileName() + ".scrubbed");
        // When no signature is found, skipToZipStart throws and the copy never starts;
        // downloadJar's catch then deletes the download.
        try (InputStream source = skipToZipStart(Files.newInputStream(downloadFile))) {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(temp, downloadFile, StandardCopyOption.REPLACE_EXISTING);
    }

    @VisibleForTesting
    private static InputStream skipToZipStart(InputStream zipFile) throws IOException {
        BufferedInputStream bufferedIn = new BufferedInputStream(zipFile);
        PushbackInputStream in = new PushbackInputStream(bufferedIn, 2);
        int firstByte = in.read();
        if (firstByte == -1) {
            throw new IOException("Stream does not contain any bytes. Cannot find ZIP signature ('PK').");
        }

        int secondByte = in.read();
        if (secondByte == -1) {
            in.unread(firstByte);
            throw new IOException("Stream ended prematurely after one byte. Cannot find ZIP signature ('PK').");
        }
        // Bytes are unread in reverse order so that firstByte is read first again.
        in.unread(secondByte);
        in.unread(firstByte);

        if (firstByte == 'P' && secondByte == 'K') {
            return in; // Stream already starts with the ZIP signature
        }

        // prevByte starts at 0, so only a 'P' after a newline can match; a file starting with "PK"
        // has already returned above. For "ab\nPKx" the loop reads a, b, '\n', then 'P' and 'K',
        // pushes both back, and the caller reads from "PKx".
        int prevByte = 0;
        int currentByte;

        while ((currentByte = in.read()) != -1) {
            if (prevByte == '\n' && currentByte == 'P') {
                int nextByte = in.read();
                if (nextByte == -1) {
                    in.unread(currentByte);
                    throw new IOException("ZIP magic number ('PK') not found (EOF after finding 'P' post-newline).");
                }

                if (nextByte == 'K') {
                    in.unread(nextByte);
                    in.unread(currentByte);
                    return in;
                }

                prevByte = 0; // The byte after 'P' is consumed and not treated as a newline
            } else {
                prevByte = currentByte; // Update prevByte for the next iteration
            }
        }

        throw new IOException("ZIP magic number ('PK') not found after skipping prefix lines.");
    }

    /**
     * Find the Moderne Lossless Semantic Tree object that corresponds to the repository URI represented
     * by a given {@link RepositorySpec}.
     *
     * @param repositorySpec The repository identified for downloading an LST.
     * @param tenant A Moderne tenant.
     */
    public static @Nullable URI findLstUri(RepositorySpec<?> repositorySpec, @Nullable Tenant tenant, PrintWriter output) {
        // Without a tenant there is nothing to query, so null is returned and nothing is printed.
        if (tenant == null) {
            return null;
        }

        output.println("\nChecking for matching LST in Moderne");

        // Asks for the repository's latest build: its changeset and the URL and location of each
        // LST.
        String query = "query($repositoryInput: RepositoryInput!) {\n" +
                "  latestBuild(repositoryInput: $repositoryInput) {\n" +
                "    changeset\n" +
                "    ingested\n" +
                "    asts {\n" +
                "      url\n" +
                "      location\n" +
                "    }\n" +
                "  }\n" +
                "}";

        RepositoryId id = repositorySpec.getId();
        // The variables identify the repository by origin, path and branch.
        String variables = "{\"repositoryInput\":{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}"
                .formatted(id.getOrigin(), id.getPath(), id.getBranch());

        // A null first response is reported as the repository not being known to Moderne.
        Map<String, Object> resp = new GraphqlRequest(query, variables, tenant).firstResponse();
        if (resp == null) {
            output.println("  The repository is not in Moderne");
            return null;
        }
        String changeset = (String) resp.get("changeset");
        // Only an exact changeset match goes on; a different changeset means the remote LST is for
        // other code, so null is returned.
        if (changeset.equals(repositorySpec.getChangeset())) {
            output.print("  The current LST in Moderne has a matching changeset");
        } else {
            output.println("  The current LST in Moderne does not match. It has changeset " + changeset);
            return null;
        }

        // Only the first LST entry is used; an empty list gives null.
        Iterator<Map<String, String>> iterator = ((List<Map<String, String>>) resp.get("asts")).iterator();
        if (!iterator.hasNext()) {
            return null;
        }

        Map<String, String> rest = iterator.next();
        String remoteUrl = rest.get("url");
        String location = rest.get("location");
        // A location in Maven coordinate form is turned into a repository path;
        // "org.acme:app:jar:ast:1.0" becomes "org/acme/app/1.0/app-1.0-ast.jar". Other locations
        // are used as they are.
        Matcher m = locationPattern.matcher(location);
        if (m.matches()) {
            // Maven GAV to path
            String group = m.group(1).replace('.', '/');
            String artifact = m.group(2);
            String version = m.group(3);
            location = "%s/%s/%s/%s-%s-ast.jar".formatted(group, artifact, version, artifact, version);
        }

        // The location is joined onto the remote URL to form the download URL.
        String downloadUrlString = HttpUtils.urlWithPath(remoteUrl, location);
        output.println("  Downloading " + downloadUrlString);
        //noinspection ConstantConditions
        URI downloadUrl = URI.create(downloadUrlString);
        // Saving the URI on the publication is what lets resolveLst find it later.
        repositorySpec.getPublication().setRemoteUri(downloadUrl);
        return downloadUrl;
    }

    /**
     * Captures group, artifact and version from the "group:artifact:jar:ast:version" form.
     */
    private static final Pattern locationPattern = Pattern.compile("(.*):(.*):jar:ast:(.*)");

    /**
     * Properties.store writes a date comment line first and escapes characters such as ':' and
     * '=', so the URI reads back intact with Properties.load. The published key is omitted when
     * the timestamp is null and is otherwise written in Instant's ISO-8601 form.
     */
    static void writePublishProperties(Path outputDir, URI downloadUrl, @Nullable Instant published) {
        try (Writer writer = Files.newBufferedWriter(outputDir.resolve("publish.properties"))) {
            // This properties file should have the form:
            // remoteUri={remote uri}
            // published={publication timestamp}
            Properties publishProperties = new Properties();
            publishProperties.put("remoteUri", downloadUrl.toString());
            if (published != null) {
                publishProperties.put("published", published.toString());
            }
            publishProperties.store(writer, null);
        } catch (IOException e) {
            throw new CommandException("Failed to write properties of a downloaded LST", e);
        }
    }

    /**
     * Raised after the download is deleted, so callers can tell a file that is not a zip apart
     * from other IO failures.
     */
    public static final class InvalidJarException extends IOException {
        public InvalidJarException(String message, IOException cause) {
            super(message, cause);
        }
    }

    /**
     * Multipart transfers are enabled. The profile, region and endpoint are applied only when set;
     * if not, the SDK's defaults apply. Timeouts come from HttpUtils, as for the other transports.
     */
    private static S3AsyncClient buildS3Client(ArtifactStore.S3 s3ArtifactStore) {
        S3AsyncClientBuilder s3ClientBuilder = S3AsyncClient.builder().multipartEnabled(true);
        if (s3ArtifactStore.getProfile() != null) {
            s3ClientBuilder.credentialsProvider(ProfileCredentialsProvider.create(s3ArtifactStore.getProfile()));
        }
        if (s3ArtifactStore.getRegion() != null) {
            s3ClientBuilder.region(Region.of(s3ArtifactStore.getRegion()));
        }
        if (s3ArtifactStore.getEndpointUrl() != null) {
            s3ClientBuilder.endpointOverride(s3ArtifactStore.getEndpointUrl());
        }

        NettyNioAsyncHttpClient.Builder httpBuilder = NettyNioAsyncHttpClient.builder()
                .connectionTimeout(HttpUtils.CONNECT_TIMEOUT)
                .readTimeout(HttpUtils.READ_TIMEOUT);
        if (s3ArtifactStore.isSkipSsl()) {
            // With skipSsl set, the Netty client is built to trust all certificates.
            s3ClientBuilder.httpClient(httpBuilder.buildWithDefaults(AttributeMap.builder()
                    .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true)
                    .build()));
        } else {
            s3ClientBuilder.httpClient(httpBuilder.build());
        }

        return s3ClientBuilder.build();
    }

    /**
     * Look up the configured Azure Blob Storage artifact store that matches a given blob URI,
     * or {@code null} if none matches.
     */
    public static ArtifactStore.@Nullable AzureBlob azureBlobStoreFor(URI blobUrl) {
        // Same host and port matching as s3ClientForUrl, but only Azure Blob entries are
        // considered and the store itself is returned, or null.
        if (artifactStore.isPresent(null)) {
            for (ArtifactStore.ArtifactRepository repo : artifactStore.get(null).getRepositories()) {
                if (repo instanceof ArtifactStore.AzureBlob) {
                    ArtifactStore.AzureBlob azArtifactStore = (ArtifactStore.AzureBlob) repo;
                    if (HttpUtils.hostPortEquals(azArtifactStore.getUrl(), blobUrl)) {
                        return azArtifactStore;
                    }
                }
            }
        }
        return null;
    }

    private static String baseUrlOf(URI url) {
        return url.getScheme() + "://" + url.getAuthority();
    }

    /**
     * Looks only at the spec's single repository and returns it when it is an S3 store, otherwise
     * null.
     */
    private static ArtifactStore.@Nullable S3 findS3Store(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        if (artifactStore.isPresent(repositorySpec)) {
            ArtifactStore.ArtifactRepository repo = artifactStore.get(repositorySpec).getRepository();
            if (repo instanceof ArtifactStore.S3) {
                return (ArtifactStore.S3) repo;
            }
        }
        return null;
    }

    /**
     * Same as findS3Store, for Azure Blob stores.
     */
    private static ArtifactStore.@Nullable AzureBlob findAzureBlobStore(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        if (artifactStore.isPresent(repositorySpec)) {
            ArtifactStore.ArtifactRepository repo = artifactStore.get(repositorySpec).getRepository();
            if (repo instanceof ArtifactStore.AzureBlob) {
                return (ArtifactStore.AzureBlob) repo;
            }
        }
        return null;
    }

    /**
     * Matches only https URLs whose host ends in ".blob.core.windows.net"; other hosts, such as
     * plain http, go to the generic HTTP branch.
     */
    static boolean isAzureBlobUrl(URI downloadUrl) {
        return downloadUrl.getScheme() != null
                && downloadUrl.getScheme().equalsIgnoreCase("https")
                && downloadUrl.getHost() != null
                && downloadUrl.getHost().endsWith(".blob.core.windows.net");
    }

    /**
     * Build an Azure Blob Storage container client for the container referenced by a blob URI,
     * using the configured artifact store credentials if the URL's host matches, otherwise
     * falling back to {@code DefaultAzureCredential} (env vars, managed identity, Azure CLI, ...).
     */
    public static BlobContainerClient containerClientFor(ArtifactStore.@Nullable AzureBlob artifactStore, URI blobUrl) {
        // The container endpoint keeps the host and container name and drops the blob path. A
        // connection string takes precedence over a SAS token, and either is used only when the
        // store's host equals the URL's host, ignoring case; otherwise DefaultAzureCredential is
        // used.
        BlobUrlParts parts = BlobUrlParts.parse(blobUrl.toString());
        String containerEndpoint = "https://" + parts.getHost() + "/" + parts.getBlobContainerName();
        BlobContainerClientBuilder builder = new BlobContainerClientBuilder()
                .clientOptions(new HttpClientOptions()
                        .setConnectTimeout(HttpUtils.CONNECT_TIMEOUT)
                        .setReadTimeout(HttpUtils.READ_TIMEOUT));

        if (artifactStore != null && parts.getHost().equalsIgnoreCase(artifactStore.getUrl().getHost())) {
            if (artifactStore.getConnectionString() != null) {
                // The connection string supplies the account endpoint and credentials itself, so
                // containerEndpoint is not needed here.
                return builder.connectionString(artifactStore.getConnectionString())
                        .containerName(parts.getBlobContainerName())
                        .buildClient();
            }
            if (artifactStore.getSasToken() != null) {
                return builder.endpoint(containerEndpoint)
                        .sasToken(artifactStore.getSasToken())
                        .buildClient();
            }
        }

        return builder.endpoint(containerEndpoint)
                .credential(new DefaultAzureCredentialBuilder().build())
                .buildClient();
    }

    /**
     * Build an Azure Blob Storage client for a blob URI, using the configured artifact store
     * credentials if the URL's host matches, otherwise falling back to {@code DefaultAzureCredential}
     * (environment variables, managed identity, Azure CLI, ...).
     */
    public static BlobClient blobClientFor(ArtifactStore.@Nullable AzureBlob artifactStore, URI blobUrl) {
        BlobUrlParts parts = BlobUrlParts.parse(blobUrl.toString());
        String blobName = parts.getBlobName();
        // A URL that names only a container has no blob name and is rejected.
        if (blobName == null) {
            throw new IllegalArgumentException("Azure Blob URI is missing the blob name: " + blobUrl);
        }
        return containerClientFor(artifactStore, blobUrl).getBlobClient(blobName);
    }

    /**
     * Build an Azure Blob client for a blob URI, reusing a cached container client for the same
     * container. See {@link #blobClientFor(ArtifactStore.AzureBlob, URI)} for the credential logic.
     */
    public static BlobClient cachedBlobClient(ClientCache clientCache, ArtifactStore.@Nullable AzureBlob artifactStore,
                                                    URI blobUrl) {
        // The cache key is the container endpoint, so blobs in one container share a container
        // client. When an existing entry is reused, the credentials picked when it was first built
        // still apply.
        BlobUrlParts parts = BlobUrlParts.parse(blobUrl.toString());
        String blobName = parts.getBlobName();
        if (blobName == null) {
            throw new IllegalArgumentException("Azure Blob URI is missing the blob name: " + blobUrl);
        }
        String containerEndpoint = "https://" + parts.getHost() + "/" + parts.getBlobContainerName();
        BlobContainerClient containerClient = clientCache.blobClient(containerEndpoint,
                () -> containerClientFor(artifactStore, blobUrl));
        return containerClient.getBlobClient(blobName);
    }
}
