package io.moderne.cli.factory.phase;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

/**
 * Schema for {@code factory-config.json}, written by the Phase 2
 * analysis agent.
 */
@Data
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FactoryGoalConfig {

    /**
     * Shared by every read and write; INDENT_OUTPUT keeps the written file readable, and readFrom
     * parses the same layout back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static final String CONFIG_FILE = "factory-config.json";

    /**
     * Builder.Default makes builder().build() start with these values, so the default config used
     * when the file is missing or analysis fails is transform, non-continuous, a 12 hour cadence
     * and an empty recipe list.
     */
    @Builder.Default
    private boolean continuous = false;

    /**
     * Hours between loop iterations when {@link #continuous} is true.
     * The analysis agent sets this based on the goal: 3 for upgrades,
     * 24 for vulnerability remediation, etc.
     */
    @Builder.Default
    private int cadenceHours = 12;

    /**
     * What kind of output the factory produces per repository.
     * "transform" means the goal is about changing code.
     * "study" means the goal is about understanding code.
     */
    @Builder.Default
    private String outputType = "transform";

    /** Fully-qualified recipe names found relevant to the goal. */
    @Builder.Default
    private List<String> recipes = new ArrayList<>();

    /**
     * Null unless the agent wrote them; NON_NULL leaves them out of the written JSON instead of
     * writing null.
     */
    private @Nullable String strategy;
    private @Nullable String reasoning;

    /**
     * Write this config to the given factory directory.
     */
    public void writeTo(Path factoryDir) {
        // Catches Throwable and rethrows it unchanged through sneakyThrow, so an IOException
        // reaches the caller as itself, undeclared and unwrapped.
        try {
            // Creates missing parent directories first, so writing to a fresh factory directory
            // does not fail.
            Files.createDirectories(factoryDir);
            MAPPER.writeValue(factoryDir.resolve(CONFIG_FILE).toFile(), this);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Read config from the given factory directory.
     *
     * @return the config, or a default instance if the file doesn't exist
     */
    @SneakyThrows
    public static FactoryGoalConfig readFrom(Path factoryDir) throws java.io.IOException {
        Path path = factoryDir.resolve(CONFIG_FILE);
        // A missing file is normal on first use and gives defaults; a file that exists but does
        // not parse still throws.
        if (Files.exists(path)) {
            return MAPPER.readValue(path.toFile(), FactoryGoalConfig.class);
        }
        return builder().build();
    }

    /**
     * Check if a config file exists in the given factory directory.
     */
    public static boolean exists(Path factoryDir) {
        return Files.exists(factoryDir.resolve(CONFIG_FILE));
    }

    /**
     * Whether this factory produces transforms (code changes).
     */
    public boolean isTransform() {
        // Case-insensitive match; an outputType that is neither "transform" nor "study", or is
        // null, makes both isTransform and isStudy false.
        return "transform".equalsIgnoreCase(outputType);
    }

    /**
     * Whether this factory studies code only (no code changes).
     */
    public boolean isStudy() {
        return "study".equalsIgnoreCase(outputType);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) t;
    }
}
