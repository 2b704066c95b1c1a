/*
 * Parent "git" command that has no options or behavior of its own. Picocli routes each invocation
 * to one of the listed subcommand classes.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.git.clone.Clone;
import io.moderne.cli.commands.git.sync.Sync;

import picocli.CommandLine;

/**
 * Picocli's help lists the subcommands in the order of this array.
 */
@SuppressWarnings({"unused", "NotNullFieldNotInitialized"})
@CommandLine.Command(name = "git",
  header = "Multi-repository git operations.",
  subcommands = {
    Add.class,
    Apply.class,
    Checkout.class,
    Clone.class,
    Commit.class,
    Pull.class,
    Push.class,
    Reset.class,
    RevParse.class,
    Rm.class,
    Stashset.class,
    Sync.class,
    Status.class
  },
  description = {""},
  descriptionHeading = " "
)
public class Git extends StandardCommand {}
