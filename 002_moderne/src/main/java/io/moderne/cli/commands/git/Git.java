/*
 * Registers the multi-repository git commands, among them add, apply, checkout, clone, commit,
 * pull, push and reset, under one git command whose class body adds nothing.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.git.clone.Clone;

import picocli.CommandLine;

@CommandLine.Command(name = "git",
        header = "Multi-repository git operations.",
        description = "",
        descriptionHeading = " ",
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
                Stashset.class
        })
public class Git extends StandardCommand {
}
