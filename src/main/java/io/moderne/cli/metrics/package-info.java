@NonNullApi
package io.moderne.cli.metrics;

import org.openrewrite.internal.lang.NonNullApi;
