/*
 * Implements the list command. A walking action registered in prepare collects one entry per
 * repository partition into the listing. complete then either prints that listing as
 * pretty-printed JSON or, without --json, only reports a count. describeRepository turns one
 * partition into an ordered map of its identity, its root directory and its latest build, which is
 * the shape the JSON output takes.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import picocli.CommandLine;

@CommandLine.Command(name = "list", header = "Lists the repositories that can be built and published.", description = "", descriptionHeading = " ")
public class ListRepositories extends OrganizationWalkingCommand {

    @CommandLine.Option(names = "--json", description = "(INCUBATING) Output the repository listing in JSON. The format of this JSON is unsettled at this point, and the data structuremay change.")
    boolean json;

    final Set<RepositoryId> repositoryIds = new HashSet<>();
    final List<Map<String, Object>> listing = new ArrayList<>();

    @Override
    public final boolean shouldPrint() {
        // Under --json this returns false, so output gated on shouldPrint stays off standard
        // output and the JSON document printed in complete is not mixed with other text.
        return !json;
    }

    @Override
    protected final void prepare() {
        addWalkingAction(new ListRepositoriesClosure(this, this, "Listing partitions", this::countRepositories));
    }

    @Override
    public final MultiTaskCommand.Completion complete() {
        if (json) {
            try {
                // Jackson writes the whole listing in one call, and each map's keys come out in
                // their insertion order.
                spec.commandLine().getOut().print(new ObjectMapper().writerWithDefaultPrettyPrinter()
                        .writeValueAsString(listing));
            } catch (IOException e) {
                return MultiTaskCommand.Completion.builder()
                        .exception(CommandException.builder("Unable to create JSON output of partitions").cause(e))
                        .build();
            }
        }
        // The choice format picks the noun by count: 0 gives "0 partitions", 1 gives "1 partition"
        // and 3 gives "3 partitions".
        return MultiTaskCommand.Completion.builder().finishMessage(MessageFormat.format("Listed {0,choice,0#0 partitions|1#1 partition|1<{0} partitions}.", listing.size())).build();
    }

    static Map<String, Object> describeRepository(RepositorySpec<RepositoryDirectory.Partition> repositoryPartition) {
        //noinspection ConstantConditions

        Map<String, Object> repository = new LinkedHashMap<>();

        RepositoryDirectory.Partition partition = repositoryPartition.getMaterialized();
        RepositoryId repositoryId = repositoryPartition.getId();

        repository.put("origin", repositoryId.getOrigin());
        repository.put("path", repositoryId.getPath());
        // When the branch is absent, its key is left out rather than written as null; the
        // changeset below is handled the same way.
        if (repositoryId.getBranch() != null) {
            repository.put("branch", repositoryId.getBranch());
        }

        repository.put("rootDir", partition.getDirectory().getRootDir());

        BuildOutput lastBuild = partition.latestBuild();
        // A partition without a build gets no lastBuild key at all.
        if (lastBuild != null) {
            Map<String, Object> buildData = new LinkedHashMap<>();
            buildData.put("build", lastBuild.getDirectory());
            buildData.put("createdTimeMs", lastBuild.getCreated());
            if (lastBuild.getChange() != null) {
                buildData.put("changeset", lastBuild.getChange());
            }
            repository.put("lastBuild", buildData);
        }

        return repository;
    }
}
