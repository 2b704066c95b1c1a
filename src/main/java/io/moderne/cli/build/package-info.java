@NullMarked
package io.moderne.cli.build;

import org.jspecify.annotations.NullMarked;
