/*
 * Builds one DevCenter dashboard per organization from the data tables of a named recipe run. In
 * prepare, it scans every repository's data tables for that run to find the single group of each
 * of the two DevCenter tables. It then registers a StudyCsv walking action for each table found.
 * Finally, it adds a supplier whose walking action tallies repository, build, line and committer
 * counts per organization and hands them, with the CSV file names, to GenerateDevcenterTask. The
 * orgsWithRows set is given to both StudyCsv actions and is read later by that supplier.
 */
package io.moderne.cli.commands;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.study.Study;
import io.moderne.cli.commands.study.StudyCsv;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.trace.RunTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "devcenter", header = "Generate DevCenter dashboards.", description = "Generate a dashboard from a DevCenter recipe run for each organization.")
public class GenerateDevCenter extends OrganizationWalkingCommand {

    /**
     * Picocli requires exactly one occurrence of this argument group, so runFilter is never null
     * once prepare runs.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    RunFilter runFilter;

    /**
     * Set in prepare from the selected filter's run id; it keys the data table lookup, the log
     * file, the trace directory and the dashboard path.
     */
    String runName;

    @Override
    public final void prepare() {
        // selectRequired must come before getSelected so that the run id is taken from the filter
        // option that was actually chosen.
        runFilter.selectRequired(this);
        runName = runFilter.getSelected().requireRunId();

        // Collect the groups of the DevCenter data tables across all repositories
        Set<String> upgradeGroups = new LinkedHashSet<>();
        Set<String> securityGroups = new LinkedHashSet<>();

        Organization<RepositoryDirectory.Partition> scanOrg = loadOrganization();
        scanOrg.forEachOrganization(org -> {
            NavigableSet<RepositorySpec<RepositoryDirectory.Partition>> repos = org.getRepositories();
            for (RepositorySpec repo : repos) {
                // The loop uses a raw RepositorySpec, so getMaterialized needs an explicit cast
                // back to the partition type.
                RepositoryDirectory.Partition repoDir = (RepositoryDirectory.Partition) repo.getMaterialized();
                for (RepositoryDirectory.DataTableFile dataTable : repoDir.dataTables(runName)) {
                    if ("io.moderne.devcenter.table.UpgradesAndMigrations".equals(dataTable.getName())) {
                        upgradeGroups.add(dataTable.getGroup());
                    } else if ("io.moderne.devcenter.table.SecurityIssues".equals(dataTable.getName())) {
                        securityGroups.add(dataTable.getGroup());
                    }
                }
            }
        });

        // Stops before any action is registered when neither DevCenter table exists for the run.
        if (upgradeGroups.isEmpty() && securityGroups.isEmpty()) {
            throw CommandException.builder("No data tables found for DevCenter dashboard generation")
                .suggest("Run a recipe that generates 'io.moderne.devcenter.table.UpgradesAndMigrations' or 'io.moderne.devcenter.table.SecurityIssues'.")
                .showStack(false)
                .build();
        }

        // One CSV is built per table, so two groups such as "a" and "b" for the same table cannot
        // be merged and the command fails.
        if (upgradeGroups.size() > 1) {
            throw CommandException.builder(
                "Multiple distinct groups found for io.moderne.devcenter.table.UpgradesAndMigrations: " + upgradeGroups + ". " +
                "DevCenter expects exactly one group per data table.")
                .showStack(false)
                .build();
        }

        if (securityGroups.size() > 1) {
            throw CommandException.builder(
                "Multiple distinct groups found for io.moderne.devcenter.table.SecurityIssues: " + securityGroups + ". " +
                "DevCenter expects exactly one group per data table.")
                .showStack(false)
                .build();
        }

        // The size checks above leave each set with zero or one element, so iterator().next()
        // returns the only group.
        @Nullable String upgradesGroup = upgradeGroups.isEmpty() ? null : upgradeGroups.iterator().next();
        @Nullable String securityGroup = securityGroups.isEmpty() ? null : securityGroups.iterator().next();

        boolean hasUpgrades = !upgradeGroups.isEmpty();
        boolean hasSecurity = !securityGroups.isEmpty();

        // A null name means that table is absent; GenerateDevcenterTask receives it as null.
        @Nullable String upgradesCsvName = hasUpgrades
            ? Study.fileNameFor("io.moderne.devcenter.table.UpgradesAndMigrations", upgradesGroup, ".csv")
            : null;
        @Nullable String securityCsvName = hasSecurity
            ? Study.fileNameFor("io.moderne.devcenter.table.SecurityIssues", securityGroup, ".csv")
            : null;

        HashSet<Organization<?>> orgsWithRows = new HashSet<>();

        if (hasUpgrades) {
            addWalkingAction(new StudyCsv(this, "Building CSV for upgrades and migrations",
                runName, "io.moderne.devcenter.table.UpgradesAndMigrations", upgradesGroup, orgsWithRows));
        }

        if (hasSecurity) {
            addWalkingAction(new StudyCsv(this, "Building CSV for security issues",
                runName, "io.moderne.devcenter.table.SecurityIssues", securityGroup, orgsWithRows));
        }

        // The emptiness check runs when the supplier is invoked, not during prepare. Returning
        // null adds no dashboard action.
        addActionSupplier(() -> {
            if (orgsWithRows.isEmpty()) {
                return null;
            }
            // A single log file serves every organization and is also linked in the action's note.
            Path devcenterLog = LogUtils.createMultiTaskLog(this.path, "run", runName, "devcenter.log");
            return new OrganizationWalkingAction(this, "Generate DevCenter dashboard", this::countOrganizations) {
                // Shared across all organizations visited by this action: it is read once from the
                // first repository with a build, then reused.
                private @Nullable String recipeId;

                @Override
                public final TaskResult visitOrganizationStart(OrganizationWalker task) {
                    Organization<RepositoryDirectory.Partition> organization = task.getOrganization();
                    return runStep(task, bar -> {
                        try {
                            Organization<RepositoryDirectory.Partition> org = organization;

                            // A repository reached more than once through forEachOrganization is
                            // counted only once, keyed by its id.
                            Set<RepositoryId> seen = new HashSet<>();
                            OrganizationStats stats = new OrganizationStats();
                            org.forEachOrganization(repoOrg -> {
                                NavigableSet<RepositorySpec<RepositoryDirectory.Partition>> repos = repoOrg.getRepositories();
                                for (RepositorySpec repo : repos) {
                                    if (seen.add(repo.getId())) {
                                        RepositoryDirectory.Partition dir = (RepositoryDirectory.Partition) repo.getMaterialized();
                                        stats.repositoryCount.incrementAndGet();
                                        // A repository without a latest build still raises
                                        // repositoryCount but adds nothing to the build, line or
                                        // committer totals.
                                        BuildOutput build = dir.latestBuild();
                                        if (build != null) {
                                            if (recipeId == null) {
                                                // The recipe id comes from the run trace stored in
                                                // that repository's output directory for this run.
                                                recipeId = RunTrace.read(org.getId(), repo,
                                                    dir.commandOutputDir(RepositoryDirectory.ModCommand.Run, runName)).getRunStage().getRecipeId();
                                            }
                                            stats.buildCount.incrementAndGet();
                                            stats.lineCount.addAndGet(build.getLineCount());
                                            // Committers are pooled in a set, so the count passed
                                            // on is the number of distinct committers across the
                                            // organization.
                                            stats.committers.addAll(build.getCommitters());
                                        }
                                    }
                                }
                            });

                            Path orgPath = GenerateDevCenter.this.path.resolve(task.getPath());
                            // recipeId stays null when no repository in any organization visited
                            // so far had a build, and the step fails for this organization.
                            if (recipeId == null) {
                                return bar.recordFailed("Cannot determine recipe ID for run");
                            }
                            new GenerateDevcenterTask(devcenterLog, runName, recipeId,
                                organization.getName(), orgPath,
                                stats.repositoryCount.get(),
                                stats.buildCount.get(),
                                stats.lineCount.get(),
                                stats.committers.size(),
                                upgradesCsvName,
                                securityCsvName)
                                .generate(bar);

                            // This path is used only in the success message; it points to where
                            // the dashboard is expected under the organization directory.
                            Path dashboardPath = orgPath
                                .resolve(".moderne")
                                .resolve("run")
                                .resolve(runName)
                                .resolve("devcenter.html");
                            return bar.recordSuccess(Hyperlinks.linkOrText("Generated " + new Hyperlinks.Link("dashboard", dashboardPath),
                                "Generated dashboard at " + Links.link(dashboardPath, GenerateDevCenter.this.path)));
                        } catch (Throwable e) {
                            return bar.recordFailed(e);
                        }
                    });
                }
            }
                .withNote(Hyperlinks.linkOrText("Full DevCenter " + new Hyperlinks.Link("log", devcenterLog), "Full DevCenter log at " + Links.link(devcenterLog)));
        });
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        // Failures recorded by OrganizationWalker tasks become the command's exception, described
        // as failing to generate the dashboard.
        return MultiTaskCommand.Completion.builder()
            .finishMessage("DevCenter generated")
            .exception(buildFailure(OrganizationWalker.class, "to generate dashboard"))
            .build();
    }

    /**
     * A fresh instance is created for each organization, so the totals never carry over between
     * organizations. Atomic counters and a synchronized set keep updates consistent if the
     * callback runs concurrently.
     */
    static class OrganizationStats {
        AtomicInteger repositoryCount = new AtomicInteger();
        AtomicInteger buildCount = new AtomicInteger();
        AtomicLong lineCount = new AtomicLong();
        Set<String> committers = Collections.synchronizedSet(new HashSet<>());
    }
}
