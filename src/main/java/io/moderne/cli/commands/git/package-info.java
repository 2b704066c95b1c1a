/**
 * Treats every type in this package as non-null unless marked nullable.
 */
@NullMarked
package io.moderne.cli.commands.git;

import org.jspecify.annotations.NullMarked;
