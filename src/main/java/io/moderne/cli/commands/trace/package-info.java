@NullMarked
package io.moderne.cli.commands.trace;

import org.jspecify.annotations.NullMarked;
