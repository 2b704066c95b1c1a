package io.moderne.cli;

import com.github.f4b6a3.ulid.UlidCreator;

/**
 * Ids for command invocations (builds, runs, syncs…) and temporary files. Ids are ULIDs: unique,
 * safe as file names, and increasing over time, so sorting folder names sorts invocations from
 * oldest to newest.
 */
public final class IdGenerator {
    private IdGenerator() {
    }

    public static String randomId() {
        // Monotonic ULIDs keep increasing even for ids created within the same millisecond in this
        // process.
        return UlidCreator.getMonotonicUlid().toString();
    }
}
