/*
 * Declares the audit command, which groups the builds and runs subcommands and declares no members
 * of its own.
 */
package io.moderne.cli.commands.audit;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "audit", header = "(INCUBATING) Perform an audit of recent activity.",
description = "Sources information from the activity log kept locally to provide reports in various forms.",
subcommands = {
        Builds.class,
        Runs.class
})
public class Audit extends StandardCommand {
}
