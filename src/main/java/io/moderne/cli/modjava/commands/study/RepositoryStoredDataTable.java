/*
 * Holds one repository's SCM properties together with one stored data table, as an immutable
 * value.
 */
package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.recipe.StoredDataTable;
import lombok.Value;

import java.util.Properties;

@Value
public class RepositoryStoredDataTable {
    Properties scmProperties;
    StoredDataTable dataTable;
}
