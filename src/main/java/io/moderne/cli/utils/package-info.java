@NullMarked
package io.moderne.cli.utils;

import org.jspecify.annotations.NullMarked;
