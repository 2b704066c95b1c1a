/*
 * Holds the two organization options as a picocli argument group. Moderne also builds it directly
 * through the all-args constructor, with refresh set to false, to carry a deprecated positional
 * organization. Lombok generates equality and toString from both fields.
 */
package io.moderne.cli.commands.git.sync;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OrganizationOptions {

    @CommandLine.Option(names = "--organization",
            description = "The name of an organization in Moderne. All repositories in that organization will be cloned at the branch and commit of their current LSTs.",
            arity = "0..1")
    public @Nullable String organizationNameOrId;

    @CommandLine.Option(names = "--refresh-organization",
            description = "Refresh the state of the currently selected organization.",
            defaultValue = "false", hidden = true)
    public boolean refreshOrganization;
}
