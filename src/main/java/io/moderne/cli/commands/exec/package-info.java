/**
 * Every type in this package is non-null unless annotated nullable.
 */
@NullMarked
package io.moderne.cli.commands.exec;

import org.jspecify.annotations.NullMarked;
