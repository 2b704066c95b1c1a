package io.moderne.cli;

import com.azure.storage.blob.BlobContainerClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

import software.amazon.awssdk.services.s3.S3AsyncClient;

/// Lazily-built transport clients, cached by key and built at most once per key through the given
/// supplier. Closing the cache closes the HTTP and S3 clients and forgets every cached client.
public final class ClientCache implements AutoCloseable {
    /**
     * ConcurrentHashMap lets concurrent callers share one client per key; computeIfAbsent blocks a
     * racing caller on that key until the first build returns.
     */
    private final Map<String, CloseableHttpClient> httpClients = new ConcurrentHashMap<>();
    private final Map<String, S3AsyncClient> s3Clients = new ConcurrentHashMap<>();
    private final Map<String, BlobContainerClient> blobClients = new ConcurrentHashMap<>();

    /**
     * The supplier runs only when the key is absent; a supplier that throws or returns null leaves
     * the key unmapped, so the next call tries again.
     */
    public CloseableHttpClient httpClient(String key, Supplier<CloseableHttpClient> build) {
        return httpClients.computeIfAbsent(key, s -> build.get());
    }

    public S3AsyncClient s3Client(String key, Supplier<S3AsyncClient> build) {
        return s3Clients.computeIfAbsent(key, s -> build.get());
    }

    public BlobContainerClient blobClient(String key, Supplier<BlobContainerClient> build) {
        return blobClients.computeIfAbsent(key, s -> build.get());
    }

    @Override
    public void close() {
        // Each close is wrapped on its own so that one failing client doesn't stop the remaining
        // clients from being closed.
        for (CloseableHttpClient client : httpClients.values()) {
            try {
                client.close();
            } catch (IOException | RuntimeException ignored) {
                // Close failures are ignored.
            }
        }
        for (S3AsyncClient client : s3Clients.values()) {
            try {
                client.close();
            } catch (RuntimeException ignored) {
                // Close failures are ignored.
            }
        }
        // Blob container clients are never closed here, only forgotten; after clear, a later
        // lookup builds new clients.
        httpClients.clear();
        s3Clients.clear();
        blobClients.clear();
    }
}
