package io.moderne.cli.factory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The progress of one factory run, kept as {@code state.json} in the run's directory so an
 * interrupted run can be resumed. The paused and stopped flags are flipped from the Foreman's
 * thread and polled by the pipeline.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FactoryRunState {

    /**
     * One mapper serves both reading and writing, and INDENT_OUTPUT makes state.json multi-line.
     * Jackson's ObjectMapper can be shared across threads once configured.
     */
    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    public enum Phase {
        PHASE_1_SEEDING,
        PHASE_2_ANALYSIS,
        PHASE_3_REPOS,
        PHASE_4_OUTPUT,
        PHASE_5_LOOP,
        SLEEPING,
        PAUSED,
        CANCELLED,
        COMPLETE
    }

    private @Nullable String goal;

    /**
     * Stays "running" until the pipeline's end sets "complete".
     */
    @Builder.Default
    private String status = "running";

    private @Nullable Phase currentPhase;

    /**
     * A fresh state uses a LinkedHashSet, so repos are listed in the order they were added.
     */
    @Builder.Default
    private Set<String> completedRepos = new LinkedHashSet<>();

    @Builder.Default
    private List<Gap> gaps = new ArrayList<>();

    private int fixCount;
    private int totalToolCalls;
    private int totalTokens;
    private int loopCount;
    private int iterationsCompleted;

    /**
     * When set, the sleep between continuous loops instead of the goal's cadence.
     */
    private @Nullable Long cadenceOverrideMs;

    /**
     * These flags are also serialized into state.json, so a resumed run starts with the paused and
     * stopped values last written.
     */
    private volatile boolean paused;
    private volatile boolean stopped;

    /**
     * Unknown fields in the file are ignored rather than failing the read.
     */
    public static FactoryRunState readFrom(Path stateFile) throws IOException {
        return JSON.readValue(stateFile.toFile(), FactoryRunState.class);
    }

    /**
     * Writes {@code state.json} into the directory (replacing it whole, so a reader never sees half a
     * file). A failure is only reported: the run goes on.
     */
    public synchronized void writeTo(Path factoryDir, PrintWriter out) {
        try {
            Files.createDirectories(factoryDir);
            // The temp file name is fixed, so writes must not overlap. The method is synchronized,
            // so writes on this instance happen one at a time.
            Path tmp = factoryDir.resolve("state.json.tmp");
            JSON.writeValue(tmp.toFile(), this);
            Files.move(tmp, factoryDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            out.println("[warn] Could not write factory state: " + e.getMessage());
        }
    }
}
