package io.moderne.cli.config;

import java.net.URI;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.openrewrite.GitRemote;

/**
 * Identifies an SCM instance by its type and base URL, with optional extra URLs where it can also
 * be reached.
 */
@AllArgsConstructor
@EqualsAndHashCode
@Getter
@ToString
public final class ScmConfiguration {

    /**
     * An URL that represents the SCM instance as configured.
     */
    private final URI baseUrl;

    /**
     * The SCM type.
     */
    private final GitRemote.Service type;

    /**
     * A list of additional URLs that the SCM instance may be accessible at.
     */
    @Nullable
    private final List<URI> alternateUrls;

    /**
     * Never returns null; a missing list reads as empty.
     */
    public List<URI> getAlternateUrls() {
        if (alternateUrls == null) {
            return List.of();
        }
        return alternateUrls;
    }

    /**
     * Only type and baseUrl are compared; alternate URLs play no part in the match.
     */
    public boolean matchesRemote(ScmConfiguration remote) {
        if (remote.type != type) {
            return false;
        }

        //noinspection RedundantIfStatement
        if (!remote.baseUrl.equals(this.baseUrl)) {
            return false;
        }

        return true;
    }
}
