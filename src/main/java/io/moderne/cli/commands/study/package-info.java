@NullMarked
package io.moderne.cli.commands.study;

import org.jspecify.annotations.NullMarked;
