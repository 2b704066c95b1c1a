@NullMarked
package io.moderne.cli.commands.run;

import org.jspecify.annotations.NullMarked;
