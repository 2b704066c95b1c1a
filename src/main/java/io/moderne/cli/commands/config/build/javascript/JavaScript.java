/*
 * Groups JavaScript and TypeScript configuration commands; its only subcommand manages Node.js
 * options.
 */
package io.moderne.cli.commands.config.build.javascript;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "javascript", header = "Configures JavaScript/TypeScript as it is used to produce LSTs.", description = "", descriptionHeading = " ", subcommands = NodeOptions.class)
public class JavaScript extends StandardCommand {
}
