/*
 * Immutable HTTP proxy settings; every field is nullable, so any may be unset.
 */
package io.moderne.cli.config;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class HttpProxy {
    @Nullable String host;
    @Nullable Integer port;
    @Nullable String nonProxyHosts;
    @Nullable String username;
    @Nullable String password;
}
