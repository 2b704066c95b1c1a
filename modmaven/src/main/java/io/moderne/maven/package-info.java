/**
 * Declares non-null as the default for io.moderne.maven through OpenRewrite's NonNullApi
 * annotation.
 */
@NonNullApi
package io.moderne.maven;

import org.openrewrite.internal.lang.NonNullApi;
