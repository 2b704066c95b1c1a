@NullMarked
package io.moderne.cli.commands.audit;

import org.jspecify.annotations.NullMarked;
