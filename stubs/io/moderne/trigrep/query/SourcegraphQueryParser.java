/*
 * Stand-in for the trigrep library: parser for the Sourcegraph-style query syntax.
 */
package io.moderne.trigrep.query;

/**
 * Parses the Sourcegraph-style syntax: words and quoted phrases are literal (regular
 * expressions with {@code patterntype:regexp}), {@code /regex/} is a regular expression,
 * {@code AND}/{@code OR}/{@code NOT} are upper case, {@code -field:} excludes, and
 * {@code file:}, {@code lang:}, {@code repo:}, {@code count:}, {@code select:file} and
 * {@code case:yes} are understood. Matching ignores case unless {@code case:yes}. Filters
 * that mean nothing for a local index (e.g. {@code rev:}, {@code context:}) are dropped with
 * a warning.
 */
public final class SourcegraphQueryParser {
    private SourcegraphQueryParser() {
    }

    public static ParseResult parse(String queryText) throws QueryParseException {
        Parser parser = new Parser(queryText, Parser.Mode.SOURCEGRAPH);
        Query query = parser.parse();
        return new ParseResult(query, java.util.List.copyOf(parser.warnings()));
    }
}
