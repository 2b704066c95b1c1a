/*
 * Selects the protocol, SSH or HTTPS, used when cloning.
 */
package io.moderne.cli.config;

public enum CloneProtocol {
    SSH,
    HTTPS
}
