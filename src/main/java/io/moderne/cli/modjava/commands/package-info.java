/**
 * Parameters and return values in this package are treated as non-null unless annotated.
 */
@NonNullApi
package io.moderne.cli.modjava.commands;

import org.openrewrite.internal.lang.NonNullApi;
