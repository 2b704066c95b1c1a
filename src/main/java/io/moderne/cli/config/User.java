package io.moderne.cli.config;

import lombok.Value;

/**
 * The user changes are attributed to.
 */
@Value
public class User {
    String name;
    String email;
}
