@NullMarked
package io.moderne.cli.commands.config.build.bazel;

import org.jspecify.annotations.NullMarked;
