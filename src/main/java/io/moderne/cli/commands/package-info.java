@NonNullApi
package io.moderne.cli.commands;

import org.openrewrite.internal.lang.NonNullApi;
