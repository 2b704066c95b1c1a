/**
 * Makes types in this package non-null unless marked Nullable.
 */
@NullMarked
package io.moderne.cli.commands.git.sync;

import org.jspecify.annotations.NullMarked;
