/*
 * Holds the --parallel option for commands that include it. Because the fallback value is 0, a
 * bare --parallel means the same as leaving the option out: a thread pool sized to the CPU cores,
 * per the option's description.
 */
package io.moderne.cli.commands;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@NoArgsConstructor
@AllArgsConstructor
public class Parallel {
    @CommandLine.Option(names = "--parallel", arity = "0..1", fallbackValue = "0", defaultValue = "0", description = "(INCUBATING) Run the command in parallel. Setting this option to 2 or more causes the command to run with a fixed-size thread pool with that many threads. Setting this to 1 causes the command to run sequentially. Setting this to 0 runs the command with a thread pool sized to the number of CPU cores on your machine. Setting this to a negative number runs the command with a fixed-size thread pool equal to the number of CPU cores minus the absolute value of that number. For example, `-1` runs the command with (cores-1) threads.")
    public Integer level;
}
