/*
 * Records where a repository's artifacts were published: a primary remote URI, optional alternate
 * URIs and an optional publish time, each of which may be null.
 */
package io.moderne.organizations;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

@FieldDefaults(level = AccessLevel.PACKAGE)
@AllArgsConstructor
@Getter
@Setter
public class Publication {
    @Nullable
    URI remoteUri;

    @Nullable
    List<URI> alternateRemoteUris;

    @Nullable
    Instant published;

    /**
     * Leaves published null.
     */
    public Publication(@Nullable URI remoteUri, @Nullable List<URI> alternateRemoteUris) {
        this(remoteUri, alternateRemoteUris, null);
    }

    /**
     * Null alternates read as an empty list, so callers can size and index them without a null
     * check.
     */
    public List<URI> getAlternateRemoteUris() {
        return alternateRemoteUris == null ? Collections.emptyList() : alternateRemoteUris;
    }
}
