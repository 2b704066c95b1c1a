package io.moderne.cli.trace;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;

/**
 * Shared part of the {@code Sample}s: a trace being recorded into one output directory, with the
 * stage this command fills in. The stage's start time is taken when the sample is started.
 */
abstract class TraceSample<T extends CommandTrace, S extends CommandTrace.Stage> {
    final T trace;
    final S stage;
    final Path outputDir;

    TraceSample(T trace, S stage, Path outputDir) {
        this.trace = trace;
        this.stage = stage;
        this.outputDir = outputDir;
        // A start time the stage already has is kept; only a stage without one gets the current
        // time.
        if (stage.startTime == null) {
            stage.startTime = ZonedDateTime.now();
        }
    }

    /**
     * Ends the stage with this outcome and writes the trace; may be called again with a later
     * outcome, which then replaces the earlier one.
     */
    final Path write(Outcome outcome) {
        stage.outcome = outcome;
        stage.endTime = ZonedDateTime.now();
        return trace.write(outputDir);
    }

    /**
     * Takes over a stage recorded elsewhere (its set fields replace this sample's) and writes the
     * trace with it.
     */
    final Path adopt(S recorded) {
        try {
            // Reading into the existing stage updates it in place, so the trace keeps pointing at
            // the same stage object.
            CommandTrace.MAPPER.readerForUpdating(stage).readValue(CommandTrace.MAPPER.<JsonNode>valueToTree(recorded));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return trace.write(outputDir);
    }

    static String idOf(Path outputDir) {
        Path name = outputDir.getFileName();
        // A root path has no file name, e.g. "/", so the whole path becomes the id.
        return name == null ? outputDir.toString() : name.toString();
    }
}
