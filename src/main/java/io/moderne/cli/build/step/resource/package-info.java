/**
 * All types in this package are non-null unless marked Nullable.
 */
@NullMarked
package io.moderne.cli.build.step.resource;

import org.jspecify.annotations.NullMarked;
