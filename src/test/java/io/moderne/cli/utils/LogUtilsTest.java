package io.moderne.cli.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogUtilsTest {

    @Test
    void redactsCredentialsOfEveryUrl() {
        assertEquals("https://****@github.com/org/repo.git, ssh://****@host:22/repo.git, https://plain.example/repo",
                LogUtils.redactUrlCredentials(
                        "https://user:s3cret@github.com/org/repo.git, ssh://git@host:22/repo.git, https://plain.example/repo"));
    }
}
