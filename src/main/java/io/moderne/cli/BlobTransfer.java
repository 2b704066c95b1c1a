/*
 * Wraps one Azure blob client so callers download and upload whole files with the same fixed
 * parallel settings: 8 MiB blocks and up to 8 concurrent block transfers. Instances come only from
 * the builder, which needs a client before build. Each transfer passes a null timeout and
 * Context.NONE to the client's response-returning method and unwraps its value.
 */
package io.moderne.cli;

import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.blob.models.BlobRequestConditions;
import com.azure.storage.blob.models.BlockBlobItem;
import com.azure.storage.blob.options.BlobDownloadToFileOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;
import com.azure.storage.common.ParallelTransferOptions;

import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/// A thin transfer helper over a single [com.azure.storage.blob.BlobClient] that applies fixed
/// transfer options (8 MiB blocks, up to 8 concurrent transfers).
public final class BlobTransfer {

    private final BlobClient blobClient;

    private BlobTransfer(BlobClient blobClient) {
        this.blobClient = blobClient;
    }

    public static Builder builder() {
        return new Builder();
    }

    /// Downloads the blob to `destination` and returns the blob's ETag.
    public String download(Path destination) {
        // CREATE with TRUNCATE_EXISTING makes an existing destination be overwritten from the
        // start, so no stale trailing bytes survive a shorter blob. Only the ETag is taken from
        // the returned blob properties.
        return blobClient.downloadToFileWithResponse(
                        new BlobDownloadToFileOptions(destination.toString())
                                .setParallelTransferOptions(new ParallelTransferOptions()
                                        .setBlockSizeLong(8L * 1024 * 1024)
                                        .setMaxConcurrency(8))
                                .setOpenOptions(Set.of(
                                        StandardOpenOption.CREATE,
                                        StandardOpenOption.TRUNCATE_EXISTING,
                                        StandardOpenOption.WRITE,
                                        StandardOpenOption.READ)),
                        null,
                        Context.NONE)
                .getValue()
                .getETag();
    }

    /// Uploads `file` with the given `headers`, conditionally on `conditions` when non-null.
    ///
    /// Returns the committed [BlockBlobItem].
    public BlockBlobItem upload(Path file, BlobHttpHeaders headers, @Nullable BlobRequestConditions conditions) {
        // This upload option takes the models-package ParallelTransferOptions, unlike the
        // common-package one used by download. A file of at most 8 MiB goes in one request; a
        // larger one is split into 8 MiB blocks, e.g. a 20 MiB file becomes three blocks of 8, 8
        // and 4 MiB.
        BlobUploadFromFileOptions options = new BlobUploadFromFileOptions(file.toString())
                .setHeaders(headers)
                .setParallelTransferOptions(new com.azure.storage.blob.models.ParallelTransferOptions()
                        .setBlockSizeLong(8L * 1024 * 1024)
                        .setMaxConcurrency(8)
                        .setMaxSingleUploadSizeLong(8L * 1024 * 1024));
        // With null conditions the options keep their default request conditions.
        if (conditions != null) {
            options.setRequestConditions(conditions);
        }
        return blobClient.uploadFromFileWithResponse(options, null, Context.NONE).getValue();
    }

    public static final class Builder {
        private @Nullable BlobClient blobClient;

        private Builder() {
        }

        public Builder setBlobClient(BlobClient blobClient) {
            this.blobClient = blobClient;
            return this;
        }

        public BlobTransfer build() {
            // Throws a NullPointerException naming blobClient if setBlobClient was never called or
            // was given null.
            return new BlobTransfer(Objects.requireNonNull(blobClient, "blobClient"));
        }
    }
}
