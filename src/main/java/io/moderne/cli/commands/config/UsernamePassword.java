package io.moderne.cli.commands.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import picocli.CommandLine;

/**
 * The {@code --user} and {@code --password} options of the config commands that store credentials
 * (a proxy, an artifact repository). With no value after {@code --password}, it is prompted for.
 */
public class UsernamePassword {
    @CommandLine.Option(names = "--user", description = "The user to authenticate with.", required = true)
    public String user;

    /**
     * With arity 0..1 and interactive, the password can be given after the flag or left off and
     * typed at a prompt.
     */
    @CommandLine.Option(names = "--password", description = "The password to authenticate with.", interactive = true, arity = "0..1", required = true)
    public String password;

    /**
     * The value of an HTTP Basic Authorization header for these credentials.
     */
    public String toHeaderValue() {
        // The user and password are joined with a colon, UTF-8 encoded, then Base64 encoded, e.g.
        // user "u" and password "p" give "u:p" and "Basic dTpw".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * This returns exactly toHeaderValue(), so any change there also changes this method and
     * toAuthorizationHeader.
     */
    public String toAuthorization() {
        return toHeaderValue();
    }

    public String toAuthorizationHeader() {
        return toHeaderValue();
    }
}
