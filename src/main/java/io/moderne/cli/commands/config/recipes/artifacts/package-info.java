@NullMarked
package io.moderne.cli.commands.config.recipes.artifacts;

import org.jspecify.annotations.NullMarked;
