/*
 * Keeps the deprecated search and search index commands runnable while doing no indexing. Index
 * walks repositories through OrganizationWalkingCommand with a single walking action that records
 * each partition as skipped, with a hint to run the build command instead. It then finishes with a
 * deprecation message. The force and parallel options are still declared, so invocations that pass
 * them continue to parse.
 */
package io.moderne.cli.commands.postbuild;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;

import lombok.Getter;

import picocli.CommandLine;

@CommandLine.Command(
        name = "search",
        hidden = true,
        header = "(DEPRECATED) Trigram search index operations.",
        description = "Deprecated — search indexes are now produced inline by @|bold ${ROOT-COMMAND-NAME} build|@ as " +
                      "merged @|bold .zoekt|@ shards under@|bold .moderne/build/{id}/sources/|@, which is what " +
                      "@|bold ${ROOT-COMMAND-NAME} search|@ reads. Subcommands here are retained as no-ops for " +
                      "backward compatibility and emit a deprecation warning.",
        subcommands = Search.Index.class
)
public class Search extends StandardCommand {

    @CommandLine.Command(
            name = "index",
            hidden = true,
            header = "(DEPRECATED) No-op; previously generated legacy search indexes.",
            description = "Deprecated and a no-op. Search indexes are now produced inline by @|bold ${ROOT-COMMAND-NAME} " +
                          "build|@ as merged @|bold .zoekt|@ shards under@|bold .moderne/build/{id}/sources/|@, which " +
                          "is what @|bold ${ROOT-COMMAND-NAME} search|@ reads. The legacy @|bold .moderne/mcp/search/|@ " +
                          "output produced by this command is no longer consumed. Run @|bold ${ROOT-COMMAND-NAME} build|@ " +
                          "to (re)generate a current V3 LST with trigram shards."
    )
    public static class Index extends OrganizationWalkingCommand {

        /**
         * Not read anywhere in this class; declaring it keeps --force and -f accepted on the
         * command line.
         */
        @CommandLine.Option(
                names = {"--force", "-f"},
                description = "(Deprecated, ignored) Previously: regenerate index even if one already exists."
        )
        public boolean force;

        /**
         * Exposed only through the generated getter; nothing in this class reads it directly.
         */
        @CommandLine.Mixin
        @Getter
        public Parallel parallel;

        @Override
        public final void prepare() {
            addWalkingAction(new OrganizationWalkingAction(this, "Skipping deprecated search-index step", this::countDistinctRepositories) {
                @Override
                public final TaskResult visitPartition(RepositoryPartitionTask task) {
                    // Each partition still goes through runStep and so yields a TaskResult, but
                    // the step body only records a skip, e.g. "deprecated — run `<name> build`
                    // instead" with the current command name filled in.
                    return runStep(
                            task,
                            r -> r.recordSkipped("deprecated — run `" + CommandName.get() + " build` instead")
                    );
                }
            });
        }

        @Override
        public final MultiTaskCommand.Completion complete() {
            // CommandName.get() is substituted three times, so the finish message follows whatever
            // name the CLI runs under.
            return MultiTaskCommand.Completion.builder()
                    .finishMessage(CommandName.get() + " postbuild search index is deprecated and does nothing. " +
                                   "Search indexes are now produced inline by `" + CommandName.get() + " build` as .zoekt shards. " +
                                   "Run `" + CommandName.get() + " build` to (re)generate them.")
                    .build();
        }
    }
}
