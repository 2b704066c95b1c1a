@NullMarked
package io.moderne.cli.commands.task;

import org.jspecify.annotations.NullMarked;
