/**
 * Members of this package are non-null unless marked nullable.
 */
@NullMarked
package io.moderne.cli.commands.config.recipes.moderne;

import org.jspecify.annotations.NullMarked;
