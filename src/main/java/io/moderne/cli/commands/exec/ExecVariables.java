package io.moderne.cli.commands.exec;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.BuildPartition;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.ExternalBuildTool;
import io.moderne.cli.build.step.ext.ExternalBuildToolStep;
import io.moderne.cli.build.step.ext.JvmExternalBuildTool;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Generated;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

class ExecVariables {

    enum Variable {
        JAVA_HOME,

        MODERNE_BUILD_TOOL,
        MODERNE_BUILD_TOOL_CHECK,
        MODERNE_BUILD_TOOL_COMPILE,
        MODERNE_BUILD_TOOL_DIR,
        MODERNE_BUILD_TOOL_EXECUTABLE,

        MODERNE_JAVA_HOME,
        MODERNE_JAVA_JDK,
        MODERNE_JAVA_VERSION;

        static Optional<Variable> tryValueOf(String name) {
            try {
                return Optional.of(valueOf(name));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
    }

    static class Expansion {
        String executable;
        List<String> arguments;
        @Nullable Path workingDirectory;

        Expansion(String executable) {
            this(executable, List.of(), null);
        }


        @Generated
        public Expansion(final String executable, final List<String> arguments, final @Nullable Path cwd) {
            this.executable = executable;
            this.arguments = arguments;
            this.workingDirectory = cwd;
        }
    }

    private static void putIfNotNull(Map<Variable, String> vars, Variable var, @Nullable String value) {
        if (value != null) {
            vars.put(var, value);
        }
    }


    private final Map<Variable, String> variables;

    public ExecVariables(RepositoryPartitionTask taskContext, Path execOutputDir, Path varsInitLog) {
        RepositorySpec<RepositoryDirectory.Partition> repositorySpec = taskContext.getRepositorySpec();
        RepositoryDirectory.Partition partition = (RepositoryDirectory.Partition) repositorySpec.getMaterialized();

        List<BuildStep> buildSteps = BuildPartition.getConfiguredBuildSteps(partition);
        BuildJob buildCtx = new BuildJob(
                repositorySpec,
                execOutputDir,
                buildSteps,
                false,
                ConfigurationDirectory.ConfigPath.MavenPomCacheFile.getAbsolutePath(),
                new NoopProgressBar(),
                varsInitLog,
                LstWriter.create(ArtifactStore.LST_VERSION.get(), execOutputDir),
                new StyleAccumulator(),
                2
        );

        @Nullable
        ExternalBuildTool firstTool = null;

        @Nullable
        String compileTarget = null;

        @Nullable
        String checkTarget = null;

        @Nullable
        String toolName = null;

        for (BuildStep step : buildSteps) {
            if (step instanceof ExternalBuildToolStep ebts) {
                compileTarget = ebts.getCompileTarget();
                checkTarget = ebts.getCheckTarget();
                toolName = ebts.getToolName();
                try {
                    step.validate(buildCtx);
                } catch (Throwable t) {
                    LogUtils.logStackTrace(varsInitLog, "Error validating buildstep", t);
                    throw t;
                }
                List<ExternalBuildTool> tools = Objects.requireNonNull(ebts.getTools());
                if (!tools.isEmpty()) {
                    firstTool = tools.getFirst();
                    break;
                }
            }
        }

        @Nullable
        String buildDir = null;
        @Nullable
        String executable = null;
        @Nullable JavaRuntime javaRuntime = null;

        if (firstTool != null) {
            buildDir = canonicalPath(firstTool.getBuildDir());
            executable = firstTool.getExecutablePath().toString();

            LogUtils.logInfo(varsInitLog, "Using first detected build tool: " + executable);

            if (firstTool instanceof JvmExternalBuildTool jvmTool) {
                javaRuntime = JavaRuntime.getConfiguredRuntimeName(repositorySpec)
                        .map(JavaRuntime::getJavaRuntimeByName)
                        .orElse(JavaRuntime.trySelectJavaHome(jvmTool.getJavaVersionConstraints(repositorySpec, varsInitLog)))
                        .orElse(null);
            }

        }

        @Nullable JavaRuntime runtime = Optional.ofNullable(javaRuntime)
                .orElseGet(() -> {
                    Optional<String> runtimeName = JavaRuntime.getConfiguredRuntimeName(repositorySpec);
                    return runtimeName.map(JavaRuntime::getJavaRuntimeByName)
                            .orElseGet(() -> JavaRuntime.installed().stream().findFirst())
                            .orElse(null);
                });

        Map<Variable, String> vars = new HashMap<>();
        putIfNotNull(vars, Variable.MODERNE_BUILD_TOOL, toolName);
        putIfNotNull(vars, Variable.MODERNE_BUILD_TOOL_CHECK, checkTarget);
        putIfNotNull(vars, Variable.MODERNE_BUILD_TOOL_COMPILE, compileTarget);
        putIfNotNull(vars, Variable.MODERNE_BUILD_TOOL_DIR, buildDir);
        putIfNotNull(vars, Variable.MODERNE_BUILD_TOOL_EXECUTABLE, executable);
        if (runtime != null) {
            String javaHome = canonicalPath(runtime.getJavaHome() != null ? runtime.getJavaHome() : runtime.getJava().getParent());
            vars.put(Variable.JAVA_HOME, javaHome);
            vars.put(Variable.MODERNE_JAVA_HOME, javaHome);
            vars.put(Variable.MODERNE_JAVA_VERSION, Integer.toString(runtime.getMajorVersion()));
            vars.put(Variable.MODERNE_JAVA_JDK, canonicalPath(runtime.getJava()));
        }

        this.variables = Collections.unmodifiableMap(vars);
    }

    private static String canonicalPath(Path path) {
        try {
            return path.toFile().getCanonicalFile().toPath().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public final Expansion expand(String cmd) {
        return Variable.tryValueOf(cmd)
                .flatMap(var -> {
                    var expansion = (Expansion) null;
                    if ((var == Variable.MODERNE_BUILD_TOOL_CHECK || var == Variable.MODERNE_BUILD_TOOL_COMPILE) &&
                            findVariable(var).isPresent() &&
                            findVariable(Variable.MODERNE_BUILD_TOOL_EXECUTABLE).isPresent() &&
                            findVariable(Variable.MODERNE_BUILD_TOOL_DIR).isPresent()) {
                        expansion = new Expansion(variables.get(Variable.MODERNE_BUILD_TOOL_EXECUTABLE), Collections.singletonList(variables.get(var)), Paths.get(variables.get(Variable.MODERNE_BUILD_TOOL_DIR)));
                    }
                    return Optional.ofNullable(expansion);
                })
                .orElse(new Expansion(cmd));
    }

    public final String substitute(String input) {
        Map<Variable, String> vars = this.variables;
        if (vars.isEmpty()) {
            return input;
        }
        String pattern = vars
                .keySet()
                .stream().map(Variable::name)
                .sorted(Comparator.comparingInt(String::length).reversed())
                .collect(Collectors.joining("|"));

        Matcher matcher = Pattern
                .compile(pattern)
                .matcher(input);
        StringBuilder sb = new StringBuilder();

        while (matcher.find()) {
            String key = matcher.group();
            String replacement = vars.get(ExecVariables.Variable.valueOf(key));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public final Optional<String> findVariable(Variable var) {
        return Optional.ofNullable(variables.get(var));
    }

    public final Map<Variable, String> getVariables() {
        return variables;
    }
}
