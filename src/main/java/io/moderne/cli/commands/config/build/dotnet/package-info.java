/**
 * Makes types in the dotnet command package non-null by default under JSpecify.
 */
@NullMarked
package io.moderne.cli.commands.config.build.dotnet;

import org.jspecify.annotations.NullMarked;
