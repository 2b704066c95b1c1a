/*
 * Publishes built LST jar files to an artifact store (S3, Azure Blob, or an HTTP repository), then
 * updates a shared repos-lock CSV in that store to record where each repository's LST went. A jar
 * goes through publish, which checks its Git metadata and picks an upload path by store type. S3
 * and Azure use a time-bucketed ULID key, while HTTP uses a Maven-layout path and skips jars
 * already there. publishToRepository merges the remote lock, the local lock and an optional input
 * repos.csv, then uploads the result with an etag precondition, retrying when another writer
 * changed the lock first. prepare sets the log and trace paths before any walking action runs, and
 * complete closes the cached clients.
 */
package io.moderne.cli.commands;

import com.azure.storage.blob.models.BlobErrorCode;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlobStorageException;
import com.github.f4b6a3.ulid.UlidCreator;

import io.moderne.cli.BlobTransfer;
import io.moderne.cli.ClientCache;
import io.moderne.cli.CommandException;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.LstJarFile;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.http.HttpClientSender;
import io.moderne.cli.http.HttpStatusException;
import io.moderne.cli.http.HttpTransferManager;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationReader;
import io.moderne.organizations.OrganizationWriter;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.ipc.http.HttpSender;

import picocli.CommandLine;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedFileDownload;
import software.amazon.awssdk.transfer.s3.model.CompletedFileUpload;
import software.amazon.awssdk.transfer.s3.model.DownloadFileRequest;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;
import software.amazon.awssdk.utils.AttributeMap;

@CommandLine.Command(name = "publish", header = "Publishes the LST artifacts for one or more projects.",
        description = """
                Once published to your artifact repository, Moderne will be able to ingest them and they will, in turn, be usable inside of Moderne.

                You must run @|bold ${ROOT-COMMAND-NAME} build|@ before you can run this command. You also must set up an artifact repository connection by running @|bold ${ROOT-COMMAND-NAME} config lsts artifacts|@ before this command will work.""")
public class Publish extends OrganizationWalkingCommand {

    @CommandLine.Mixin
    public TraceTags traceTags;

    /**
     * Read by complete to build the singular or plural finish message; atomic so concurrent
     * publishing tasks can share one counter.
     */
    final AtomicInteger publishedCount = new AtomicInteger();
    /**
     * Holds the S3, Azure and Apache HTTP clients, keyed by repository URL, so repeated uploads
     * and downloads reuse one client per store. complete closes it, so no transfer may start after
     * complete.
     */
    private final ClientCache clientCache = new ClientCache();

    /**
     * Set by prepare. While it is null, log writers here go to a throwaway StringWriter, so
     * failures are not written to disk but uploads still proceed.
     */
    @Nullable
    Path logFile;

    /**
     * Per-session trace CSV that complete copies into the global trace store under the "publish"
     * command name.
     */
    Path traceFile;

    @Override
    protected final void prepare() {
        // Each session gets its own folder, .moderne/publish/<sessionId>, under the working path,
        // so concurrent or repeated runs do not share a log file.
        Path moderneDir = path.resolve(".moderne")
                .resolve("publish")
                .resolve(sessionId)
                .toAbsolutePath();
        FileUtils.createDirectoriesIfNotExists(moderneDir);
        this.logFile = moderneDir.resolve("publish.log");
        // Truncating ensures the log holds only this session's failures even if the session folder
        // already existed.
        FileUtils.touchOrTruncate(logFile);
        this.traceFile = moderneDir.resolve("trace.csv");
        // Registers the publishing work as the walking action, so it runs for each repository the
        // organization walk visits; countRepositories supplies the total for progress reporting.
        addWalkingAction(new PublishClosure(this, this, "Publishing LST(s)", this::countRepositories));
    }

    /**
     * Rebuilds the shared repos-lock CSV in the given store after LSTs are published. Maven-style
     * stores keep both CSVs under fixed io/moderne/organization coordinates, and other stores keep
     * them at the root. The input repos.csv is fetched once; then each attempt fetches the remote
     * lock and its etag, merges, and uploads conditionally. The loop stops on the first accepted
     * upload or after five attempts, and a failed attempt does not throw. The temp folder is
     * always removed in finally.
     */
    void publishToRepository(ArtifactStore.ArtifactRepository artifactRepository) {
        ArtifactRepository artifactRepo = artifactRepository.toRemoteArtifactRepository();
        URI url = artifactRepository.getUrl();
        URI singleReposCsvUri = URI.create(HttpUtils.urlWithPath(
                url,
                (artifactRepository instanceof ArtifactStore.Maven)
                        ? "/io/moderne/organization/sources/repos/1.0.0/repos-1.0.0.csv"
                        : "/repos.csv"
        ));
        URI reposLockCsvUri = URI.create(HttpUtils.urlWithPath(
                artifactRepo.getUrl(),
                (artifactRepository instanceof ArtifactStore.Maven)
                        ? "/io/moderne/organization/sources/repos-lock/1.0.0/repos-lock-1.0.0.csv"
                        : "/repos-lock.csv"
        ));

        Organization<Object> reposLock;

        Path tempDirectoryPath = null;
        try {
            tempDirectoryPath = Files.createTempDirectory("repos-csv");
            Path singleReposCsvPath = tempDirectoryPath.resolve("input-repos.csv");
            // A null etag means no input repos.csv exists in the store; this file is fetched once,
            // outside the retry loop, because only the lock changes under concurrent writers.
            String singleReposLockEtag = downloadReposLock(singleReposCsvUri, singleReposCsvPath, artifactRepository);
            boolean reposLockChanged = false;
            int attemptsLeft = 5;
            // Post-decrement allows exactly five passes: attemptsLeft goes 5 to 0 as the checks
            // see 5, 4, 3, 2, 1, and the sixth check sees 0 and stops.
            while (!reposLockChanged && attemptsLeft-- > 0) {
                Path remoteReposLockPath = tempDirectoryPath.resolve("current-repos-lock.csv");
                // Downloaded again on each pass so a retry merges against the lock another writer
                // just uploaded; the etag from this download is the precondition for the upload
                // below.
                String remoteReposLockEtag = downloadReposLock(reposLockCsvUri, remoteReposLockPath, artifactRepository);
                //The local repos lock is always generated
                Path localReposLockPath = path
                        .resolve(".moderne")
                        .resolve("repos-lock.csv");

                Organization<Object> remoteReposLock = (remoteReposLockEtag == null) ? null :
                        new OrganizationReader<>().fromCsv((remoteReposLockEtag == null) ? null : remoteReposLockPath);
                // Read from disk again on each pass, so the local lock is merged fresh even after
                // a retry.
                Organization<Object> localReposLock = new OrganizationReader<>().fromCsv(localReposLockPath);
                Organization<Object> singleReposLock = (singleReposLockEtag == null) ? null :
                        new OrganizationReader<>().fromCsv(singleReposCsvPath);

                // With neither a remote lock nor an input repos.csv, the local lock is uploaded as
                // is, with no merging.
                if (remoteReposLock == null && singleReposLock == null) {
                    // Remote lock does not exist and there is no input repos.csv
                    reposLock = localReposLock;
                } else { // a remote lock or an input repos.csv exists
                    // Maps repository id to the entry to keep. Later puts win, so the order of the
                    // loops below decides precedence.
                    Map<RepositoryId, RepositorySpec<Object>> repoById = new HashMap<>();
                    if (singleReposLock == null) {
                        // No input repos.csv, preserve the most up-to-date version of each repository from the current lock and local changes
                        localReposLock.forEachOrganization(org ->
                                org.getRepositories().forEach(r -> {
                                    if (r.getPublication().getRemoteUri() != null) {
                                        repoById.put(r.getId(), r);
                                    }
                                })
                        );
                        // Swaps each remote entry for its local replacement by id, keeping remote
                        // order; entries not in repoById stay unchanged. The list is rebuilt, then
                        // copied back in, so the list is not changed while it is being iterated.
                        remoteReposLock.forEachOrganization(o -> {
                            List<RepositorySpec<Object>> repositories = new ArrayList<>(o.getRepositories().size());
                            for (RepositorySpec<Object> r : o.getRepositories()) {
                                repositories.add(repoById.getOrDefault(r.getId(), r));
                            }
                            o.getRepositories().clear();
                            o.getRepositories().addAll(repositories);
                        });
                        // The merged lock starts from the updated remote lock combined with the
                        // local lock.
                        reposLock = remoteReposLock.merge(localReposLock);
                    } else {
                        // Input repos.csv, preserve only repositories from the current lock present in the input repos.csv and local changes
                        if (remoteReposLock != null) {
                            // Remote entries go in first and local published entries overwrite
                            // them, so a repository republished here takes precedence over the
                            // older remote record.
                            remoteReposLock.forEachOrganization(org -> {
                                org.getRepositories().forEach(r -> {
                                    repoById.put(r.getId(), r);
                                });
                            });
                        }
                        localReposLock.forEachOrganization(org ->
                                org.getRepositories().forEach(r -> {
                                    if (r.getPublication().getRemoteUri() != null) {
                                        repoById.put(r.getId(), r);
                                    }
                                })
                        );
                        // The input repos.csv sets which repositories the lock contains. Each
                        // listed repository takes its known published entry, or keeps its input
                        // row if none exists. Remote or local repositories absent from the input
                        // are dropped.
                        singleReposLock.forEachOrganization(o -> {
                            List<RepositorySpec<Object>> repositories = new ArrayList<>(o.getRepositories().size());
                            for (RepositorySpec<Object> r : o.getRepositories()) {
                                repositories.add(repoById.getOrDefault(r.getId(), r));
                            }
                            o.getRepositories().clear();
                            o.getRepositories().addAll(repositories);
                        });
                        reposLock = singleReposLock;
                    }
                }

                //Persist the merged REPOS lock to disk.
                Path newReposLockPath = tempDirectoryPath.resolve("repos-lock.csv");
                // Written to a temp file because every upload path below streams from a file path.
                new OrganizationWriter().toCsv(reposLock, newReposLockPath);
                final ArtifactStore.ArtifactRepository typedArtifactRepository = artifactRepository;
                final String reposLockEtag2 = remoteReposLockEtag;
                final Path reposLockPath = newReposLockPath;
                final URI reposLockCsvUri2 = reposLockCsvUri;
                // Each branch returns true when the upload was accepted and false when the remote
                // lock changed since it was downloaded, which sends the loop round again.
                reposLockChanged = switch (typedArtifactRepository) {
                    case ArtifactStore.S3 s3 -> uploadToS3(reposLockCsvUri2, reposLockPath, reposLockEtag2, s3);
                    case ArtifactStore.AzureBlob azureBlob -> uploadToAzureBlob(reposLockCsvUri2, reposLockPath, reposLockEtag2, azureBlob);
                    default -> uploadToHttpRepository(reposLockCsvUri2, reposLockPath, reposLockEtag2, typedArtifactRepository);
                };
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (tempDirectoryPath != null) {
                FileUtils.deleteDirectory(tempDirectoryPath);
            }
        }
    }

    /**
     * Uses S3 conditional writes: If-Match with the downloaded etag replaces only the version that
     * was merged against, and If-None-Match "*" creates the lock only if it still does not exist.
     * A 412 Precondition Failed means another writer won, and the method returns false so the
     * caller retries.
     */
    private boolean uploadToS3(URI reposLockCsvUri, Path newReposLockPath, @Nullable String reposLockEtag, ArtifactStore.S3 artifactRepository) {
        S3AsyncClient s3Client = s3Client2(artifactRepository);

        try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3Client).build()) {

            S3Uri s3Uri = s3Client.utilities().parseUri(reposLockCsvUri);
            // The lock URI must carry both bucket and key; the Optionals are unwrapped without
            // checks, so a URI missing either fails here.
            String bucket = s3Uri.bucket().get();
            String key = s3Uri.key().get();

            PutObjectRequest.Builder putObjectRequest = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key);
            if (reposLockEtag != null) {
                putObjectRequest.ifMatch(reposLockEtag);
            } else {
                putObjectRequest.ifNoneMatch("*");
            }

            try {
                CompletedFileUpload result = transferManager
                        .uploadFile(UploadFileRequest.builder()
                                .putObjectRequest(putObjectRequest.build())
                                .source(newReposLockPath)
                                .build()
                        ).completionFuture()
                        .join();
                return result.response().sdkHttpResponse().isSuccessful();
            } catch (CompletionException e) {
                if (e.getCause() instanceof S3Exception && ((S3Exception) e.getCause()).statusCode() == 412) {
                    //Expected, some other process has published a new repos lock, so uploading would overwrite some other process's changes
                    //We need to try again.
                    return false;
                } else {
                    // The CompletionException wrapper is removed when it has a cause, so callers
                    // see the SDK's own exception; a checked cause is rethrown still wrapped.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    logUploadFailure("S3", cause.getMessage());
                    if (cause instanceof RuntimeException runtimeException) {
                        throw runtimeException;
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Same optimistic scheme as the S3 path, using Azure's If-Match and If-None-Match request
     * conditions. The blob client comes from the shared cache for this lock URI.
     */
    private boolean uploadToAzureBlob(URI reposLockCsvUri, Path newReposLockPath, @Nullable String reposLockEtag,
                                      ArtifactStore.AzureBlob artifactRepository) {
        BlobRequestConditions conditions = new BlobRequestConditions();
        if (reposLockEtag != null) {
            conditions.setIfMatch(reposLockEtag);
        } else {
            conditions.setIfNoneMatch("*");
        }
        try {
            BlobTransfer.builder()
                    .setBlobClient(LstArtifacts.cachedBlobClient(clientCache, artifactRepository, reposLockCsvUri))
                    .build()
                    .upload(newReposLockPath, new BlobHttpHeaders().setContentType("text/csv"), conditions);
            return true;
        } catch (BlobStorageException e) {
            // Logged before the status check, so a precondition failure that leads to a retry is
            // also written to the publish log.
            logUploadFailure("Azure Blob", e.getMessage());
            // Status 412 or the CONDITION_NOT_MET error code both mean the etag or existence
            // condition failed, so the caller retries rather than failing.
            if (e.getStatusCode() == 412 || e.getErrorCode() == BlobErrorCode.CONDITION_NOT_MET) {
                // Expected: some other process has published a new repos lock. Retry.
                return false;
            }
            throw e;
        }
    }

    /**
     * HTTP repositories get no conditional PUT here. The lock is downloaded again, and its etag
     * (or content MD5) is compared with the one the merge used; a mismatch returns false to retry.
     * There is still a short gap between this check and the PUT in which another writer could
     * upload.
     */
    private boolean uploadToHttpRepository(URI reposLockCsvUri, Path newReposLockPath, @Nullable String reposLockEtag,
                                           ArtifactStore.ArtifactRepository artifactRepository) {
        try {
            Path tempRemoteFilePath = Files.createTempFile("updated-repos", ".csv");
            tempRemoteFilePath.toFile().deleteOnExit();
            // A null etag here means the lock is absent (404), which is treated like an unchanged
            // lock, so the PUT goes ahead.
            String updatedEtag = downloadReposLock(reposLockCsvUri, tempRemoteFilePath, artifactRepository);

            HttpClientSender httpClient = HttpUtils.artifactRepositoryHttpSender(artifactRepository.toRemoteArtifactRepository());
            HttpSender.Request.Builder put = httpClient.put(reposLockCsvUri.toString())
                    .withReadTimeout(HttpUtils.UPLOAD_TIMEOUT);
            if (updatedEtag == null || updatedEtag.equals(reposLockEtag)) {
                try (InputStream inputStream = Files.newInputStream(newReposLockPath);
                     HttpSender.Response response = httpClient.send(
                             put.build(),
                             inputStream,
                             Files.size(newReposLockPath),
                             ContentType.parse("text/csv")
                     );
                     PrintWriter logWriter = logFile == null ? new PrintWriter(new StringWriter()) : LogUtils.createLogWriter(logFile)) {
                    // A failed PUT is logged and raised as a partial-success CommandException,
                    // because the LST jars were already uploaded even though the lock was not.
                    if (!response.isSuccessful()) {
                        String responseBody = new String(response.getBodyAsBytes());
                        if (responseBody.isBlank()) {
                            // Some servers send an empty error body, so the status code is used as
                            // the message instead.
                            responseBody = "PUT request returned HTTP status " + response.getCode();
                        }
                        String errorMessage = "Could not upload repos-lock.csv to %s: %s".formatted(
                                artifactRepository.toRemoteArtifactRepository().getUrl(),
                                responseBody
                        );
                        logWriter.println(errorMessage);
                        throw CommandException.builder(errorMessage)
                                .partialSuccess(true)
                                .build();
                    }
                }
            } else {
                //Retry because the remote lock was concurrently updated.
                return false;
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    /**
     * Opens the publish log for one line and closes it at once, so each failure is recorded even
     * if the command later aborts.
     */
    private void logUploadFailure(String storeName, String message) {
        try (PrintWriter logWriter = logFile == null ? new PrintWriter(new StringWriter()) : LogUtils.createLogWriter(logFile)) {
            logWriter.println("Could not upload repos-lock.csv to " + storeName + ": " + message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fetches the file at the URI into downloadPath and returns its version tag, or null when the
     * file does not exist in the store; null is how callers tell "no lock yet" apart from an
     * existing lock.
     */
    private @Nullable String downloadReposLock(URI reposLockCsvUri, Path downloadPath, ArtifactStore.ArtifactRepository artifactRepository) {
        final ArtifactStore.ArtifactRepository typedArtifactRepository = artifactRepository;
        return switch (typedArtifactRepository) {
            case ArtifactStore.S3 s3 -> downloadFromS3(s3, reposLockCsvUri, downloadPath);
            case ArtifactStore.AzureBlob azureBlob -> downloadFromAzureBlob(azureBlob, reposLockCsvUri, downloadPath);
            default -> downloadOverHttp(reposLockCsvUri, downloadPath, artifactRepository);
        };
    }

    /**
     * The HTTP client is cached by repository URL. A 404 maps to null, meaning absent; any other
     * status is an IOException subtype and is rethrown unchecked.
     */
    private @Nullable String downloadOverHttp(URI uri, Path newRemotePath, ArtifactStore.ArtifactRepository artifactRepository) {
        ArtifactRepository remote = artifactRepository.toRemoteArtifactRepository();
        CloseableHttpClient apacheClient = clientCache.httpClient(
                remote.getUrl().toString(),
                () -> HttpUtils.artifactRepositoryHttpClient(remote));
        try {
            String etag = HttpTransferManager.builder()
                    .httpClient(apacheClient)
                    .build()
                    .download(uri, newRemotePath);
            if (etag != null) {
                return etag;
            }
            // Servers that send no ETag get a content hash instead, so two downloads compare equal
            // only when the bytes are identical, which keeps the etag comparison in
            // uploadToHttpRepository working.
            return md5Hex(newRemotePath);
        } catch (HttpStatusException e) {
            if (e.statusCode() == 404) {
                return null;
            }
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the whole file, two digits per byte, so always 32
     * characters. Formatting a byte with %02x treats it as unsigned, so byte -1 gives "ff" and
     * byte 10 gives "0a".
     */
    private static String md5Hex(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(Files.readAllBytes(path));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append("%02x".formatted(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // Closed first because no transfer runs after completion; the trace copy below does not
        // use these clients.
        clientCache.close();
        try {
            // Trace copying is best effort: any failure is swallowed so it cannot change the
            // command's result.
            CommandTrace.copyToGlobal(traceFile, "publish", sessionId);
        } catch (Exception ignored) {
            // ignored
        }
        return MultiTaskCommand.Completion.builder()
                .finishMessage(MessageFormat.format("Published {0,choice,0#0 LSTs|1#1 LST|1<{0} LSTs}.",
                        publishedCount.get()))
                .exception(buildFailure(RepositoryPartitionTask.class,
                        "to publish an LST"))
                .build();
    }

    /**
     * published is true only when the HTTP path found the artifact already present and skipped the
     * upload, in which case publishedAt is null. S3 and Azure uploads always report false with a
     * timestamp.
     */
    public record PublishResult(boolean published, URI uri, @Nullable Instant publishedAt) {
    }

    /**
     * Clone URL, origin, branch and change must all be non-blank, because they identify the
     * repository the LST belongs to; a jar lacking any of them fails before any network call.
     */
    public PublishResult publish(LstJarFile lstJarFile, ArtifactStore.ArtifactRepository artifactRepository) {
        if (StringUtils.isBlank(lstJarFile.getCloneUrl())
                || StringUtils.isBlank(lstJarFile.getOrigin())
                || StringUtils.isBlank(lstJarFile.getBranch())
                || StringUtils.isBlank(lstJarFile.getChange())) {
            throw CommandException.builder(
                            "Invalid or missing Git repository (cloneURL: %s, origin: %s, branch: %s, change: %s)".formatted(
                                    lstJarFile.getCloneUrl(),
                                    lstJarFile.getOrigin(),
                                    lstJarFile.getBranch(),
                                    lstJarFile.getChange()))
                    .showStack(false)
                    .build();
        }

        final ArtifactStore.ArtifactRepository typedArtifactRepository = artifactRepository;
        return switch (typedArtifactRepository) {
            case ArtifactStore.S3 s3 -> publishToS3(lstJarFile, s3);
            case ArtifactStore.AzureBlob azureBlob -> publishToAzureBlob(lstJarFile, azureBlob);
            default -> publishToHttpRepository(lstJarFile, artifactRepository);
        };
    }

    /**
     * Uploads the jar to a new, unique key under the repository URL's bucket without a
     * precondition, since each ULID key is fresh. SDK errors, whether thrown directly or wrapped
     * in a CompletionException by join, become a CommandException with a write-access hint.
     */
    private PublishResult publishToS3(final LstJarFile lstJarFile, final ArtifactStore.S3 artifactRepository) {
        final File lstFile = lstJarFile.getLocation().toFile();
        S3AsyncClient s3Client = s3Client2(artifactRepository);

        try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3Client).build()) {
            Instant publishedAt = Instant.now();
            ZonedDateTime nowUtc = publishedAt.atZone(ZoneOffset.UTC);
            S3Uri s3Uri = s3Client.utilities().parseUri(artifactRepository.getUrl());
            String bucket = s3Uri.bucket().get();
            String key = blobKey(nowUtc);

            PutObjectRequest putObjectRequest = PutObjectRequest.builder()
                    .bucket(bucket)
                    .key(key)
                    .build();
            PutObjectResponse response = transferManager.uploadFile(UploadFileRequest.builder()
                            .putObjectRequest(putObjectRequest)
                            .source(lstJarFile.getLocation())
                            .build())
                    .completionFuture()
                    .join()
                    .response();

            final URI remoteUri;
            // On a bucket with versioning, the version id is added to the URI so the record points
            // to this exact upload.
            if (response.versionId() != null) {
                remoteUri = URI.create("s3://%s/%s?versionId=%s".formatted(bucket, key, response.versionId()));
            } else {
                remoteUri = URI.create("s3://%s/%s".formatted(bucket, key));
            }

            // Records the remote URI and upload time in publish.properties next to the jar.
            writePublishProperties(lstJarFile.getLocation().getParent(), remoteUri.toString(), publishedAt);

            return new PublishResult(false, remoteUri, publishedAt);
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof SdkException sdkException) {
                throw publishFailure(lstFile, artifactRepository, sdkException);
            }
            throw e;
        } catch (SdkException e) {
            throw publishFailure(lstFile, artifactRepository, e);
        }
    }

    /**
     * The container client is cached by repository URL, and a blob client for the new ULID key is
     * taken from it. The upload passes no request conditions, since the key is new.
     */
    private PublishResult publishToAzureBlob(final LstJarFile lstJarFile, final ArtifactStore.AzureBlob artifactRepository) {
        final File lstFile = lstJarFile.getLocation().toFile();
        try {
            Instant publishedAt = Instant.now();
            ZonedDateTime nowUtc = publishedAt.atZone(ZoneOffset.UTC);
            String key = blobKey(nowUtc);

            BlobTransfer transfer = BlobTransfer.builder()
                    .setBlobClient(clientCache.blobClient(artifactRepository.getUrl().toString(),
                            () -> LstArtifacts.containerClientFor(artifactRepository, artifactRepository.getUrl()))
                            .getBlobClient(key))
                    .build();
            transfer.upload(lstJarFile.getLocation(), new BlobHttpHeaders().setContentType("application/java-archive"), null);

            URI remoteUri = URI.create(HttpUtils.urlWithPath(artifactRepository.getUrl(), key));
            writePublishProperties(lstJarFile.getLocation().getParent(), remoteUri.toString(), publishedAt);
            return new PublishResult(false, remoteUri, publishedAt);
        } catch (BlobStorageException e) {
            throw publishFailure(lstFile, artifactRepository, e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw publishFailure(...)"
     * and the compiler sees the branch end. The stack trace is hidden, and the repository URL is
     * shown as a link where the terminal supports one.
     */
    private static CommandException publishFailure(File lstFile, ArtifactStore.ArtifactRepository artifactRepository, Throwable e) {
        String url = artifactRepository.getUrl().toString();
        return CommandException.builder("Error publishing %s".formatted(lstFile.getName()))
                .cause(e)
                .showStack(false)
                .suggest(
                        "Verify %s exists and that you have write access to it".formatted(
                                Hyperlinks.linkOrText(new Hyperlinks.Link(url, url), url)
                        )
                )
                .build();
    }

    /**
     * Returns the object's S3 ETag, or null when the key does not exist. Other SDK failures
     * propagate, and a completed response with an unsuccessful status becomes a CommandException.
     */
    private @Nullable String downloadFromS3(
            final ArtifactStore.S3 artifactRepository,
            final URI artifactUri,
            final Path destination) {
        S3AsyncClient s3Client = s3Client2(artifactRepository);

        try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3Client).build()) {
            S3Uri s3Uri = s3Client.utilities().parseUri(artifactUri);
            String bucket = s3Uri.bucket().get();
            String key = s3Uri.key().get();

            GetObjectResponse response;
            try {
                // The same destination path is reused on each pass of the lock retry loop, so the
                // previous pass's file is removed before downloading again.
                Files.deleteIfExists(destination);
                CompletedFileDownload result = transferManager
                        .downloadFile(DownloadFileRequest.builder()
                                .getObjectRequest(r -> r.bucket(bucket).key(key))
                                .destination(destination)
                                .build()
                        ).completionFuture()
                        .join();
                response = result.response();
            } catch (CompletionException e) {
                // join wraps SDK errors in CompletionException, so the missing-key case is found
                // through the cause.
                if (e.getCause() instanceof NoSuchKeyException) {
                    return null;
                }
                throw e;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            if (!response.sdkHttpResponse().isSuccessful()) {
                throw new CommandException("Request to download %s failed with HTTP status code %d".formatted(
                        artifactUri, response.sdkHttpResponse().statusCode()));
            }

            return response.eTag();
        }
    }

    /**
     * Only an exact 200 counts as present. Any other status, or any exception such as a network
     * error, reports absent, so the caller attempts the upload instead of skipping it.
     */
    private static boolean urlExists(String query, HttpSender httpClient) {
        try (HttpSender.Response response = httpClient.head(query).send()) {
            return response.getCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PUTs the jar to the full artifact URL and, only after a successful response, writes
     * publish.properties. Any failure except a CommandException is wrapped in one carrying the
     * write-access hint; CommandExceptions pass through unchanged so their own message is kept.
     */
    private static void uploadLstArtifact(
            final ArtifactRepository artifactRepository,
            final String query,
            final File lstFile,
            final HttpClientSender httpClient,
            final Instant publishedAt
    ) {
        HttpSender.Request.Builder put = httpClient.put(query)
                .withReadTimeout(HttpUtils.UPLOAD_TIMEOUT);

        try (FileInputStream fis = new FileInputStream(lstFile)) {
            HttpSender.Response response = httpClient.send(
                    put.build(),
                    fis,
                    lstFile.length(),
                    ContentType.parse("application/java-archive"));
            if (!response.isSuccessful()) {
                // A plain Exception is thrown here only to reach the catch below, which turns it
                // into the user-facing CommandException.
                throw new Exception("Request to upload LST artifact failed with HTTP status code %d, response body:%n%s".formatted(
                        response.getCode(), new String(response.getBodyAsBytes())));
            }

            writePublishProperties(lstFile.toPath().getParent(), query, publishedAt);
        } catch (Exception e) {
            if (e instanceof CommandException ce) {
                throw ce;
            }

            throw CommandException.builder("Error publishing %s".formatted(lstFile.getName()))
                    .cause(e)
                    .showStack(false)
                    .suggest(
                            "Verify %s exists and that you have write access to it".formatted(
                                    Hyperlinks.linkOrText(new Hyperlinks.Link(artifactRepository.getUrl().toString(), artifactRepository.getUrl().toString()),
                                            artifactRepository.getUrl().toString())
                            )
                    )
                    .build();
        }
    }

    /**
     * Builds a Maven-layout path from the jar's coordinates and skips the upload when that URL
     * already answers 200, so publishing the same version again does not overwrite it.
     */
    private PublishResult publishToHttpRepository(
            final LstJarFile lstJarFile,
            final ArtifactStore.ArtifactRepository artifactRepository
    ) {
        final File lstFile = lstJarFile.getLocation().toFile();

        final ArtifactRepository httpRepository = artifactRepository.toRemoteArtifactRepository();
        if (StringUtils.isBlank(lstJarFile.getGroupId())) {
            throw CommandException.builder("The group ID cannot be empty for publishing")
                    .showStack(false)
                    .build();
        }

        // "unspecified" is rejected along with blank versions, because it cannot serve as a real
        // version segment in the path.
        if (StringUtils.isBlank(lstJarFile.getVersion()) || "unspecified".equals(lstJarFile.getVersion())) {
            throw CommandException
                    .builder("Invalid version format for publishing '%s'".formatted(lstJarFile.getVersion()))
                    .showStack(false)
                    .build();
        }
        // Group dots become folder levels: group com.example, artifact app, version 1.0 and file
        // app.jar give com/example/app/1.0/app.jar.
        String query = "%s/%s/%s/%s".formatted(
                lstJarFile.getGroupId().replace('.', '/'),
                lstJarFile.getArtifactId(),
                lstJarFile.getVersion(),
                lstFile.getName());

        String query1 = HttpUtils.urlWithPath(artifactRepository.getUrl(), query);

        HttpClientSender httpClient = HttpUtils.artifactRepositoryHttpSender(httpRepository);
        boolean published = urlExists(query1, httpClient);
        Instant publishedAt = null;
        if (!published) {
            publishedAt = Instant.now();
            uploadLstArtifact(httpRepository, query1, lstFile, httpClient, publishedAt);
        }
        return new PublishResult(published, URI.create(query1), publishedAt);
    }

    /**
     * Builds at most one async client per repository URL through the cache. Multipart transfers
     * are enabled, and the profile, region and endpoint settings are applied only when configured;
     * otherwise the SDK's default lookup chain is used.
     */
    private S3AsyncClient s3Client2(final ArtifactStore.S3 artifactRepository) {
        return clientCache.s3Client(artifactRepository.getUrl().toString(), () -> {
            S3AsyncClientBuilder builder = S3AsyncClient.builder()
                    .multipartEnabled(true);

            if (artifactRepository.getProfile() != null) {
                builder.credentialsProvider(ProfileCredentialsProvider.create(artifactRepository.getProfile()));
            }

            if (artifactRepository.getRegion() != null) {
                builder.region(Region.of(artifactRepository.getRegion()));
            }

            if (artifactRepository.getEndpointUrl() != null) {
                builder.endpointOverride(artifactRepository.getEndpointUrl());
            }
            NettyNioAsyncHttpClient.Builder httpClientBuilder = NettyNioAsyncHttpClient.builder()
                    .connectionTimeout(HttpUtils.CONNECT_TIMEOUT)
                    .readTimeout(HttpUtils.READ_TIMEOUT);
            // When skipSsl is set, the Netty client is built to accept any server certificate;
            // otherwise default TLS checks apply.
            if (artifactRepository.isSkipSsl()) {
                builder.httpClient(httpClientBuilder.buildWithDefaults(AttributeMap.builder()
                        .put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true)
                        .build()));
            } else {
                builder.httpClient(httpClientBuilder.build());
            }
            return builder.build();
        });
    }

    /**
     * Returns the value reported by BlobTransfer.download, or null when the blob is missing (404
     * or BLOB_NOT_FOUND). Other storage errors become a CommandException naming the URI and status
     * code.
     */
    private @Nullable String downloadFromAzureBlob(
            final ArtifactStore.AzureBlob artifactRepository,
            final URI artifactUri,
            final Path destination) {
        try {
            BlobTransfer transfer = BlobTransfer.builder()
                    .setBlobClient(LstArtifacts.cachedBlobClient(clientCache, artifactRepository, artifactUri))
                    .build();
            return transfer.download(destination);
        } catch (BlobStorageException e) {
            if (e.getStatusCode() == 404 || e.getErrorCode() == BlobErrorCode.BLOB_NOT_FOUND) {
                return null;
            }
            throw new CommandException("Request to download %s failed with HTTP status code %d".formatted(
                    artifactUri, e.getStatusCode()));
        }
    }

    /**
     * Builds a year/month/day/hour folder path in UTC with a ULID file name. For example, month 3
     * and hour 7 are padded to "03" and "07", while the year is not padded. The ULID keeps keys
     * unique even within the same hour.
     */
    private static String blobKey(ZonedDateTime nowUtc) {
        return "%d/%02d/%02d/%02d/%s".formatted(
                nowUtc.getYear(),
                nowUtc.getMonthValue(),
                nowUtc.getDayOfMonth(),
                nowUtc.getHour(),
                UlidCreator.getUlid().toString() + ".jar");
    }

    /**
     * Overwrites publish.properties in the given folder with the remote URI and the upload instant
     * in ISO-8601 form. Properties.store still writes its own timestamp comment line even though
     * no comment is passed.
     */
    static void writePublishProperties(Path directory, String remoteUri, Instant publishedAt) {
        Properties publishedProperties = new Properties();
        publishedProperties.put("remoteUri", remoteUri);
        publishedProperties.put("published", publishedAt.toString());

        try (OutputStream outputStream = Files.newOutputStream(directory.resolve("publish.properties"))) {
            publishedProperties.store(outputStream, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
