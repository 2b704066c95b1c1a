package io.moderne.cli.commands.config.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.build.step.resource.JavaScriptBuildStep;
import io.moderne.cli.build.step.resource.MainframeBuildStep;
import io.moderne.cli.build.step.resource.PythonBuildStep;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.commands.config.build.bazel.Bazel;
import io.moderne.cli.commands.config.build.dotnet.DotNet;
import io.moderne.cli.commands.config.build.gradle.Gradle;
import io.moderne.cli.commands.config.build.mainframe.Mainframe;
import io.moderne.cli.commands.config.build.maven.Maven;
import io.moderne.cli.commands.config.build.node.Node;
import io.moderne.cli.commands.config.build.python.Python;
import io.moderne.cli.config.DurationProperty;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.ITypeConverter;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;
import picocli.CommandLine.TypeConversionException;

@Command(name = "timeout",
        header = "Configure the build timeout.",
        description = "Limits the amount of time the CLI will wait for a single execution of the build tool.",
        subcommands = {
                Timeout.Delete.class,
                Timeout.Edit.class,
                Timeout.Show.class
        }
)
@NoArgsConstructor(onConstructor_ = @Generated)
public class Timeout extends StandardCommand {
    /**
     * Injected by picocli to give access to the parent command of control flow at runtime (which
     * will be Gradle, Maven, etc.) so that we can determine which if any timeout property should be used.
     */
    @SuppressWarnings("unused")
    @ParentCommand
    Object parent;

    protected final @Nullable DurationProperty resolveTimeoutProperty() {
        if (parent instanceof Gradle) {
            return io.moderne.cli.build.step.ext.Gradle.TIMEOUT;
        } else if (parent instanceof Maven) {
            return io.moderne.cli.build.step.ext.Maven.TIMEOUT;
        } else if (parent instanceof Bazel) {
            return io.moderne.cli.build.step.ext.bazel.Bazel.TIMEOUT;
        } else if (parent instanceof DotNet) {
            return io.moderne.cli.build.step.ext.DotNet.TIMEOUT;
        } else if (parent instanceof Python) {
            return PythonBuildStep.TIMEOUT;
        } else if (parent instanceof Node) {
            return JavaScriptBuildStep.TIMEOUT;
        } else if (parent instanceof Mainframe) {
            return MainframeBuildStep.TIMEOUT;
        }
        return null;
    }

    @Command(name = "edit",
            header = "Configure the timeout for build operations.",
            description = "Limits the amount of time the CLI will wait for a single execution of the build tool. Setting " +
                    "this to too high of a value may cause mass ingestion to hang or appear to hang."
    )
    @AllArgsConstructor(onConstructor_ = @Generated)
    @NoArgsConstructor(onConstructor_ = @Generated)
    public static class Edit extends ConfigCommand {
        @ParentCommand
        Timeout timeout;

        @Parameters(
                index = "0",
                description = "The duration of the timeout expressed as an ISO-8601 duration. For example: " +
                        "'PT1H' for one hour, 'PT30M' for 30 minutes, 'PT1H30M' for one hour and 30 minutes.",
                converter = DurationConverter.class)
        Duration duration;

        @Override
        public void run() {
            action("Configuring the build timeout");
            setProperty(timeout.resolveTimeoutProperty(), duration);
        }
    }

    @Command(name = "show", header = "Displays the configured build timeout.")
    public static class Show extends ConfigCommand {
        @ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            action("Retrieving the build timeout");
            showProperty(timeout.resolveTimeoutProperty(),
                    "No build timeout has been set. Using the default value.", Duration::toString);
        }
    }

    @Command(name = "delete", header = "Removes the configured build timeout.")
    public static class Delete extends ConfigCommand {
        @ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            action("Removing the build timeout");
            removeProperty(timeout.resolveTimeoutProperty());
        }
    }

    private static class DurationConverter implements ITypeConverter<Duration> {
        private static Duration parseDuration(String value) {
            try {
                return io.moderne.cli.build.step.ext.Maven.TIMEOUT.convert("duration", value);
            } catch (CommandException e) {
                throw new TypeConversionException(e.getMessage());
            }
        }

        @Override
        public Duration convert(String value) throws Exception {
            return parseDuration(value);
        }
    }
}
