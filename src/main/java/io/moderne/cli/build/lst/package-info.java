/**
 * Treats unannotated type usages in this package as non-null by default under JSpecify.
 */
@NullMarked
package io.moderne.cli.build.lst;

import org.jspecify.annotations.NullMarked;
