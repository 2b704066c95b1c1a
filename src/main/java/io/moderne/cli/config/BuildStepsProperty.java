/*
 * Turns a list of raw step maps into BuildStep objects in list order, reading each map's inclusion
 * settings, continueOnError flag and type. The constructor reads the property through this parser
 * and rejects writes, and BuildPartitionsProperty calls the same static method for each
 * partition's steps. getDefault returns BuildStep.defaultBuildPipeline().
 */
package io.moderne.cli.config;

import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.ext.SbtBuildStep;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.resource.DotNetBuildStep;
import io.moderne.cli.build.step.resource.GoBuildStep;
import io.moderne.cli.build.step.resource.JavaScriptBuildStep;
import io.moderne.cli.build.step.resource.MainframeBuildStep;
import io.moderne.cli.build.step.resource.PythonBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BuildStepsProperty extends ObjectProperty<List<Map<String, Object>>, List<BuildStep>> {

    public BuildStepsProperty(String property) {
        super(
                property,
                (property1, propertyObj) -> parseBuildSteps(propertyObj),
                (value) -> {
                    throw new UnsupportedOperationException("Build steps " +
                            "are not programmatically configurable");
                }
        );
    }

    /**
     * Parse raw build step maps into BuildStep instances.
     * This is shared between user-defined buildSteps and partition steps.
     */
    public static List<BuildStep> parseBuildSteps(List<Map<String, Object>> propertyObj) {
        List<BuildStep> buildSteps = new ArrayList<>();

        for (Map<String, Object> stepColl : propertyObj) {
            Map<String, Object> stepConfig = stepColl;
            String type = (String) stepConfig.get("type");

            // Parse inclusion field - can be string or object with pattern and maxFileSizeBytes
            FileInclusion inclusion;
            Object inclusionValue = stepConfig.get("inclusion");
            if (inclusionValue == null) {
                inclusion = FileInclusion.ALL;
            } else if (inclusionValue instanceof String) {
                inclusion = new FileInclusion((String) inclusionValue);
            } else if (inclusionValue instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, Object> inclusionMap = (Map<String, Object>) inclusionValue;
                String pattern = (String) inclusionMap.getOrDefault("pattern", "**/*");
                long maxFileSize = -1;
                Object maxFileSizeValue = inclusionMap.get("maxFileSizeBytes");
                if (maxFileSizeValue instanceof Number) {
                    maxFileSize = ((Number) maxFileSizeValue).longValue();
                }
                // Only a positive size sets a limit. With maxFileSizeBytes 0, a negative value or
                // a non-number, the pattern-only constructor is used.
                inclusion = maxFileSize > 0 ? new FileInclusion(pattern, maxFileSize) : new FileInclusion(pattern);
            } else {
                throw new IllegalArgumentException("Invalid 'inclusion' value: expected a string or object, got " + inclusionValue.getClass().getSimpleName());
            }

            BuildStep buildStep;
            // Inclusion is parsed before type is checked, so a bad inclusion value is reported
            // even when type is also missing. Only an explicit true enables continueOnError.
            boolean continueOnError = Boolean.TRUE.equals(stepConfig.get("continueOnError"));
            if (type == null) {
                throw new IllegalArgumentException("Missing required 'type' property in build step");
            }
            // Matching is exact and case-sensitive, so Maven falls through to the unknown-type
            // error.
            switch (type) {
                // The aliases build the same step classes, e.g. maven2 gives the same
                // MavenBuildStep as maven.
                case "maven", "maven2" -> buildStep = new MavenBuildStep(inclusion, continueOnError);
                case "gradle", "gradle2" -> buildStep = new GradleBuildStep(inclusion, continueOnError);
                case "bazel" -> {
                    String targetExpression = (String) stepConfig.get("targetExpression");
                    // Bazel steps ignore the parsed inclusion and take only a target expression,
                    // defaulting to //:all.
                    buildStep = new BazelBuildStep(targetExpression == null ? "//:all" : targetExpression, continueOnError);
                }
                case "resource" -> buildStep = new ResourceBuildStep(inclusion, continueOnError);
                case "python" -> buildStep = new PythonBuildStep(inclusion, continueOnError);
                case "npm" -> buildStep = null; // npm steps are skipped
                case "javascript" -> buildStep = new JavaScriptBuildStep(inclusion, continueOnError);
                case "go" -> buildStep = new GoBuildStep(inclusion, continueOnError);
                case "mainframe" -> buildStep = new MainframeBuildStep(inclusion, continueOnError);
                case "sbt" -> buildStep = new SbtBuildStep(inclusion, continueOnError);
                case "dotnet" -> buildStep = new DotNetBuildStep(inclusion, continueOnError);
                default ->
                        throw new IllegalArgumentException("Unknown build step type: '" + type + "'. Check moderne.yml for typos.");
            }
            // Only the npm case leaves buildStep null, so this check drops those entries while the
            // remaining steps keep their order.
            if (buildStep != null) {
                buildSteps.add(buildStep);
            }
        }
        return buildSteps;
    }

    @Override
    public final Object getDefault() {
        return BuildStep.defaultBuildPipeline();
    }
}
