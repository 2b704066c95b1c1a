@NonNullApi
package io.moderne.cli.commands.config.java;

import org.openrewrite.internal.lang.NonNullApi;
