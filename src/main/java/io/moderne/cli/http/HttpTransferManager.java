package io.moderne.cli.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.net.ssl.SSLException;

import lombok.Builder;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.jspecify.annotations.Nullable;

/**
 * Downloads files over HTTP with a given client.
 */
@Builder
public class HttpTransferManager {
    private final CloseableHttpClient httpClient;

    /**
     * Downloads the resource into the file, replacing it.
     *
     * @return The ETag the server sent, or null when it sent none.
     * @throws HttpStatusException when the server answers with a status other than 2xx; no file is
     *                             written then.
     */
    public @Nullable String download(URI uri, Path target) throws IOException {
        try (ClassicHttpResponse response = httpClient.executeOpen(null, new HttpGet(uri), null)) {
            int status = response.getCode();
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status, "GET " + uri + " returned status code " + status);
            }
            Path parent = target.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            if (response.getEntity() == null) {
                Files.write(target, new byte[0]);
            } else {
                try (InputStream body = response.getEntity().getContent()) {
                    Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Header etag = response.getFirstHeader("ETag");
            return etag == null ? null : etag.getValue();
        } catch (SSLException e) {
            throw new SslConnectionException(uri.getHost(), "GET " + uri, e, null);
        }
    }
}
