/**
 * Makes JSpecify non-null the default for type uses in this package.
 */
@NullMarked
package io.moderne.cli.commands.config.python;

import org.jspecify.annotations.NullMarked;
