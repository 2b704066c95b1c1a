/**
 * Makes types in the Gradle command package non-null by default under JSpecify.
 */
@NullMarked
package io.moderne.cli.commands.config.build.gradle;

import org.jspecify.annotations.NullMarked;
