/*
 * Models one node of an organization tree filled from GraphQL results. It holds an optional id, a
 * name, a settable repository count, and children kept in a set ordered by name only, so a second
 * child with an equal name is dropped.
 */
package io.moderne.cli.graphql;

import java.util.Comparator;
import java.util.NavigableSet;
import java.util.TreeSet;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * @deprecated This class uses deprecated graphql mechanisms. See {@link io.moderne.organizations.OrganizationReader}
 */
@Deprecated
@Getter
public class Organization {
    private final @Nullable String id;
    private final String name;

    @Setter
    private int repositoryCount;

    private final NavigableSet<Organization> children = new TreeSet<>(Comparator.comparing(Organization::getName));

    public Organization(@Nullable String id, String name) {
        this.id = id;
        this.name = name;
    }
}
