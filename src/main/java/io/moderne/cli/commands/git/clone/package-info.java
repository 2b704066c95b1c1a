/**
 * Treats every type in this package as non-null unless marked nullable.
 */
@NullMarked
package io.moderne.cli.commands.git.clone;

import org.jspecify.annotations.NullMarked;
