@NullMarked
package io.moderne.cli.commands.config.license;

import org.jspecify.annotations.NullMarked;
