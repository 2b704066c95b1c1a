@NonNullApi
package io.moderne.cli.commands.config;

import org.openrewrite.internal.lang.NonNullApi;
