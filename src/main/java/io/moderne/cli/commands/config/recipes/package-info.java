@NullMarked
package io.moderne.cli.commands.config.recipes;

import org.jspecify.annotations.NullMarked;
