/*
 * Stand-in for the trigrep library: parser for the zoekt-style query syntax.
 */
package io.moderne.trigrep.query;

/**
 * Parses the zoekt-style syntax: words and quoted phrases are literal, {@code /regex/} is a
 * regular expression, {@code |} and {@code or} separate alternatives, {@code -term} and
 * {@code not} negate, fields such as {@code file:}, {@code lang:}, {@code sym:}, {@code count:}
 * and {@code select:file} filter. Case is matched exactly only when the pattern has an
 * upper-case letter, unless {@code case:} says otherwise. Reserved field names can't stand bare.
 */
public final class QueryParser {
    private QueryParser() {
    }

    public static Query parse(String queryText) throws QueryParseException {
        return new Parser(queryText, Parser.Mode.ZOEKT).parse();
    }
}
