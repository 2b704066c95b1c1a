@NullMarked
package io.moderne.cli.commands.build;

import org.jspecify.annotations.NullMarked;
