/*
 * Resolves the sync ID, either from --sync as given or, with --last-sync, from the lexically
 * greatest entry name under <base>/.moderne/sync, so "s2" is chosen over "s10".
 */
package io.moderne.cli.commands.trace;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.ModerneColors;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@AllArgsConstructor
@NoArgsConstructor
public class SyncSelector {
    @CommandLine.Option(names = "--sync", description = "A sync ID for a sync that has completed previously.")
    public String sync;

    @CommandLine.Option(names = "--last-sync", description = "Select whatever the last sync was, whether the sync ran fully to completion or terminated early.")
    public boolean lastSync;

    public final String selectSync(Path basePath, StandardCommand cmd) {
        String selectedSync;
        if (lastSync) {
            String currentSync = "";
            Path syncDir = basePath.resolve(".moderne").resolve("sync");
            if (Files.exists(syncDir) && Files.isDirectory(syncDir)) {
                // Every entry counts, file or directory; a null listing fails in requireNonNull.
                for (File f : Objects.requireNonNull(syncDir.toFile().listFiles())) {
                    String syncId = f.getName();
                    if (currentSync.isEmpty() || syncId.compareTo(currentSync) > 0) {
                        currentSync = syncId;
                    }
                }
            }
            // The message is printed only when an ID was found and the command allows output.
            if (!currentSync.isEmpty() && cmd.shouldPrint()) {
                cmd.spec.commandLine().getOut().println("Found sync " +
                        ModerneColors.Purple.boldHighlight(currentSync) + "\n");
            }
            // An empty result becomes null so the check below can reject it.
            selectedSync = currentSync.isEmpty() ? null : currentSync;
        } else {
            selectedSync = sync;
        }
        if (selectedSync == null) {
            // This fires when --last-sync finds nothing, or when --last-sync is off and no --sync
            // value was given.
            throw new CommandException("Unable to find the sync to use for this command. Please specify a sync with --sync or --last-sync.");
        }
        return selectedSync;
    }
}
