@NullMarked
package io.moderne.cli.ui;

import org.jspecify.annotations.NullMarked;
