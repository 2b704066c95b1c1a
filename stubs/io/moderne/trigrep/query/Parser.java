/*
 * Stand-in for the trigrep library: the query lexer and parser shared by QueryParser and
 * SourcegraphQueryParser.
 */
package io.moderne.trigrep.query;

import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the query grammar:
 * <ul>
 *   <li>{@code word}, {@code "quoted phrase"}, {@code 'quoted'}: literal text (backslash escapes a character);</li>
 *   <li>{@code /regex/}: a regular expression ({@code \/} for a slash);</li>
 *   <li>{@code field:value}: filters and directives ({@code file:}, {@code lang:}, {@code count:}, ...);</li>
 *   <li>juxtaposition or {@code AND}: all must match; {@code OR} (and {@code |} in zoekt syntax): one must match;</li>
 *   <li>{@code -term} or {@code NOT term}: negation; {@code ( ... )}: grouping.</li>
 * </ul>
 * Bare terms match file content, or the file path when the content has no match.
 */
final class Parser {
    enum Mode {ZOEKT, SOURCEGRAPH}

    private enum Kind {LPAREN, RPAREN, OR, AND, NOT, NEGATE, WORD, QUOTED, REGEX, FIELD}

    private enum CaseMode {YES, NO, AUTO}

    private record Token(Kind kind, String text, int pos, int end, boolean escaped, @Nullable Token value) {
    }

    private static final Set<String> FILE_FIELDS = Set.of("file", "f", "path");
    private static final Set<String> LANG_FIELDS = Set.of("lang", "language", "l");
    private static final Set<String> REPO_FIELDS = Set.of("repo", "r");
    private static final Set<String> BRANCH_FIELDS = Set.of("branch", "b");
    private static final Set<String> CONTENT_FIELDS = Set.of("content", "c");
    private static final Set<String> DIRECTIVES = Set.of("case", "count", "select", "type", "patterntype");
    /** Filters on type information from the LST, which a text index doesn't hold. */
    private static final Set<String> STRUCTURAL_FIELDS = Set.of("visibility", "static", "final", "abstract",
            "extends", "implements", "returns", "throws", "struct");
    /** Sourcegraph filters that have no meaning for a local index; they are dropped with a warning. */
    private static final Set<String> SOURCEGRAPH_IGNORED = Set.of("rev", "revision", "context", "timeout", "fork",
            "archived", "visibility", "repohasfile", "repohascommitafter", "author", "before", "after", "message");
    /** Words that can't stand bare in zoekt syntax (quote them or wrap them in a regex). */
    private static final Set<String> RESERVED = Set.of("lang", "file", "repo", "branch", "case", "sym", "type",
            "select", "count", "visibility", "static", "final", "abstract", "extends", "implements", "returns",
            "throws", "struct");

    private static final String PRIMER = " Syntax: words or \"quoted phrases\" match literally, /regex/ for regular " +
                                         "expressions, field:value filters (file:, lang:, repo:, sym:, case:, count:, select:), " +
                                         "OR between alternatives, -term or NOT term to exclude, ( ) to group.";

    private final String text;
    private final Mode mode;
    private final List<String> warnings = new ArrayList<>();

    private CaseMode caseMode;
    private boolean bareWordsAreRegex;
    private @Nullable Integer countLimit;
    private boolean countAll;
    private boolean selectFile;

    private List<Token> tokens = List.of();
    private int p;

    Parser(String text, Mode mode) {
        this.text = text;
        this.mode = mode;
        this.caseMode = mode == Mode.ZOEKT ? CaseMode.AUTO : CaseMode.NO;
    }

    List<String> warnings() {
        return warnings;
    }

    Query parse() {
        List<Token> all = lex();
        if (all.isEmpty()) {
            throw error("Empty query.", 0, "");
        }
        tokens = takeDirectives(all);
        Query query;
        if (tokens.isEmpty()) {
            query = new And(List.of());
        } else {
            p = 0;
            Query parsed = parseOr();
            if (p < tokens.size()) {
                Token t = tokens.get(p);
                throw error("Unbalanced ')' at position " + t.pos() + ".", t.pos(),
                        "A closing parenthesis has no opening one; escape it (\\)) or quote the text.");
            }
            query = parsed == null ? new And(List.of()) : parsed;
        }
        if (selectFile) {
            query = new SelectFile(query);
        }
        if (countLimit != null || countAll) {
            query = new CountLimit(query, countAll ? Integer.MAX_VALUE : countLimit, countAll);
        }
        return query;
    }

    // ---- lexer ----

    private List<Token> lex() {
        List<Token> out = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                out.add(new Token(Kind.LPAREN, "(", i, i + 1, false, null));
                i++;
            } else if (c == ')') {
                out.add(new Token(Kind.RPAREN, ")", i, i + 1, false, null));
                i++;
            } else if (c == '|' && mode == Mode.ZOEKT) {
                out.add(new Token(Kind.OR, "|", i, i + 1, false, null));
                i++;
            } else if (c == '-' && i + 1 < n && startsAtom(text.charAt(i + 1))) {
                out.add(new Token(Kind.NEGATE, "-", i, i + 1, false, null));
                i++;
            } else {
                int colon = fieldColon(i);
                if (colon > 0) {
                    String name = text.substring(i, colon).toLowerCase(Locale.ROOT);
                    int valueStart = colon + 1;
                    if (valueStart >= n || Character.isWhitespace(text.charAt(valueStart)) || text.charAt(valueStart) == ')') {
                        throw error("Missing value for '" + name + ":' at position " + i + ".", i,
                                "Write the value right after the colon, e.g. " + name + ":value.");
                    }
                    Token value = lexValue(valueStart);
                    out.add(new Token(Kind.FIELD, name, i, value.end(), false, value));
                    i = value.end();
                } else {
                    Token t = lexValue(i);
                    out.add(keyword(t));
                    i = t.end();
                }
            }
        }
        return out;
    }

    private static boolean startsAtom(char c) {
        return Character.isLetter(c) || c == '(' || c == '"' || c == '\'' || c == '/' || c == '_' ||
               c == '@' || c == '$' || c == '\\';
    }

    /** The index of the colon when a known field name starts at {@code i}, else -1. */
    private int fieldColon(int i) {
        int j = i;
        while (j < text.length() && Character.isLetter(text.charAt(j))) {
            j++;
        }
        if (j == i || j >= text.length() || text.charAt(j) != ':') {
            return -1;
        }
        String name = text.substring(i, j).toLowerCase(Locale.ROOT);
        boolean known = FILE_FIELDS.contains(name) || LANG_FIELDS.contains(name) || REPO_FIELDS.contains(name) ||
                        CONTENT_FIELDS.contains(name) || name.equals("sym") ||
                        (DIRECTIVES.contains(name) && (mode == Mode.SOURCEGRAPH || !name.equals("patterntype")));
        if (mode == Mode.ZOEKT) {
            known |= BRANCH_FIELDS.contains(name) || STRUCTURAL_FIELDS.contains(name);
        } else {
            known |= SOURCEGRAPH_IGNORED.contains(name);
        }
        return known ? j : -1;
    }

    private Token lexValue(int i) {
        char c = text.charAt(i);
        if (c == '"' || c == '\'') {
            return lexQuoted(i, c);
        }
        if (c == '/') {
            Token regex = lexRegex(i);
            if (regex != null) {
                return regex;
            }
        }
        return lexWord(i);
    }

    private Token lexQuoted(int start, char quote) {
        StringBuilder sb = new StringBuilder();
        int j = start + 1;
        while (j < text.length()) {
            char ch = text.charAt(j);
            if (ch == '\\' && j + 1 < text.length()) {
                sb.append(text.charAt(j + 1));
                j += 2;
            } else if (ch == quote) {
                return new Token(Kind.QUOTED, sb.toString(), start, j + 1, false, null);
            } else {
                sb.append(ch);
                j++;
            }
        }
        throw error("Unterminated quote starting at position " + start + ".", start,
                "Close the quoted text with a matching " + quote + ".");
    }

    /** A {@code /.../} regex, or null when the slash doesn't start one (e.g. {@code /usr/bin}). */
    private @Nullable Token lexRegex(int start) {
        StringBuilder sb = new StringBuilder();
        int j = start + 1;
        while (j < text.length()) {
            char ch = text.charAt(j);
            if (ch == '\\' && j + 1 < text.length()) {
                char next = text.charAt(j + 1);
                if (next != '/') {
                    sb.append(ch);
                }
                sb.append(next);
                j += 2;
            } else if (ch == '/') {
                int after = j + 1;
                boolean closes = after >= text.length() || Character.isWhitespace(text.charAt(after)) ||
                                 text.charAt(after) == ')' || (mode == Mode.ZOEKT && text.charAt(after) == '|');
                if (closes && sb.length() > 0) {
                    return new Token(Kind.REGEX, sb.toString(), start, after, false, null);
                }
                return null;
            } else {
                sb.append(ch);
                j++;
            }
        }
        return null;
    }

    private Token lexWord(int start) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        int firstOpen = -1;
        boolean escaped = false;
        int j = start;
        while (j < text.length()) {
            char ch = text.charAt(j);
            if (Character.isWhitespace(ch)) {
                break;
            }
            if (ch == '\\' && j + 1 < text.length()) {
                sb.append(text.charAt(j + 1));
                escaped = true;
                j += 2;
                continue;
            }
            if (ch == '|' && mode == Mode.ZOEKT) {
                break;
            }
            if (ch == '(') {
                if (depth == 0) {
                    firstOpen = j;
                }
                depth++;
            } else if (ch == ')') {
                if (depth == 0) {
                    break;
                }
                depth--;
            }
            sb.append(ch);
            j++;
        }
        if (depth > 0 && mode == Mode.ZOEKT) {
            throw error("Unbalanced '(' at position " + firstOpen + ".", firstOpen,
                    "Parentheses group expressions; for a regex wrap it in slashes (/foo\\(/), for literal text " +
                    "escape the parenthesis (foo\\() or quote it (\"foo(\").");
        }
        return new Token(Kind.WORD, sb.toString(), start, j, escaped, null);
    }

    private Token keyword(Token t) {
        if (t.kind() != Kind.WORD || t.escaped()) {
            return t;
        }
        String w = t.text();
        boolean zoekt = mode == Mode.ZOEKT;
        if (w.equals("OR") || (zoekt && w.equalsIgnoreCase("or"))) {
            return new Token(Kind.OR, w, t.pos(), t.end(), false, null);
        }
        if (w.equals("AND") || (zoekt && w.equalsIgnoreCase("and"))) {
            return new Token(Kind.AND, w, t.pos(), t.end(), false, null);
        }
        if (w.equals("NOT") || (zoekt && w.equalsIgnoreCase("not"))) {
            return new Token(Kind.NOT, w, t.pos(), t.end(), false, null);
        }
        if (zoekt && RESERVED.contains(w)) {
            throw error("'" + w + "' at position " + t.pos() + " is a reserved keyword.", t.pos(),
                    "To search for it as text, quote it (\"" + w + "\") or wrap it in a regex (/" + w + "/).");
        }
        return t;
    }

    // ---- directives ----

    private List<Token> takeDirectives(List<Token> all) {
        List<Token> rest = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            Token t = all.get(i);
            if (t.kind() != Kind.FIELD || !DIRECTIVES.contains(t.text())) {
                rest.add(t);
                continue;
            }
            if (!rest.isEmpty() && (rest.get(rest.size() - 1).kind() == Kind.NEGATE || rest.get(rest.size() - 1).kind() == Kind.NOT)) {
                throw error("'" + t.text() + ":' at position " + t.pos() + " can't be negated.", t.pos(), "");
            }
            directive(t);
        }
        return rest;
    }

    private void directive(Token t) {
        Token valueToken = t.value();
        String value = valueToken == null ? "" : valueToken.text();
        String lower = value.toLowerCase(Locale.ROOT);
        switch (t.text()) {
            case "case" -> caseMode = switch (lower) {
                case "yes", "true" -> CaseMode.YES;
                case "no", "false" -> CaseMode.NO;
                case "auto" -> CaseMode.AUTO;
                default -> throw error("Invalid value '" + value + "' for case: at position " + t.pos() + ".", t.pos(),
                        "Use case:yes, case:no or case:auto.");
            };
            case "count" -> {
                if (lower.equals("all")) {
                    countAll = true;
                    countLimit = null;
                } else {
                    int limit;
                    try {
                        limit = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        limit = 0;
                    }
                    if (limit < 1) {
                        throw error("Invalid value '" + value + "' for count: at position " + t.pos() + ".", t.pos(),
                                "Use a positive number (count:50) or count:all.");
                    }
                    countLimit = limit;
                    countAll = false;
                }
            }
            case "select" -> {
                if (lower.equals("file")) {
                    selectFile = true;
                } else if (mode == Mode.SOURCEGRAPH) {
                    warnings.add("select:" + value + " is not supported by the trigram index and was ignored.");
                } else {
                    throw error("Unsupported value '" + value + "' for select: at position " + t.pos() + ".", t.pos(),
                            "Only select:file is supported.");
                }
            }
            case "type" -> {
                if (mode == Mode.SOURCEGRAPH) {
                    warnings.add("type:" + value + " is not supported by the trigram index and was ignored.");
                } else if (lower.equals("file")) {
                    selectFile = true;
                } else {
                    throw error("Unsupported value '" + value + "' for type: at position " + t.pos() + ".", t.pos(),
                            "Only type:file is supported.");
                }
            }
            case "patterntype" -> {
                switch (lower) {
                    case "regexp", "regex" -> bareWordsAreRegex = true;
                    case "literal", "standard", "keyword" -> bareWordsAreRegex = false;
                    case "structural" -> warnings.add("patterntype:structural is not supported by the trigram " +
                                                      "index; the pattern was searched as literal text.");
                    default -> throw error("Invalid value '" + value + "' for patterntype: at position " + t.pos() + ".",
                            t.pos(), "Use patterntype:literal, patterntype:standard or patterntype:regexp.");
                }
            }
            default -> throw new IllegalStateException(t.text());
        }
    }

    // ---- parser ----

    private boolean at(Kind kind) {
        return p < tokens.size() && tokens.get(p).kind() == kind;
    }

    private boolean atEndOfOperand() {
        return p >= tokens.size() || at(Kind.RPAREN) || at(Kind.OR) || at(Kind.AND);
    }

    private @Nullable Query parseOr() {
        List<Query> alternatives = new ArrayList<>();
        boolean any = false;
        Query first = parseAnd();
        any |= first == null;
        if (first != null) {
            alternatives.add(first);
        }
        while (at(Kind.OR)) {
            Token or = tokens.get(p++);
            if (atEndOfOperand()) {
                throw error("'" + or.text() + "' at position " + or.pos() + " has nothing on its right.", or.pos(), "");
            }
            Query next = parseAnd();
            any |= next == null;
            if (next != null) {
                alternatives.add(next);
            }
        }
        if (alternatives.isEmpty()) {
            return null;
        }
        // An alternative that was dropped (an ignored filter) matches everything, and so does the OR.
        if (any) {
            return null;
        }
        return alternatives.size() == 1 ? alternatives.get(0) : new Or(List.copyOf(alternatives));
    }

    private @Nullable Query parseAnd() {
        List<Query> parts = new ArrayList<>();
        int start = p;
        while (p < tokens.size() && !at(Kind.RPAREN) && !at(Kind.OR)) {
            if (at(Kind.AND)) {
                Token and = tokens.get(p++);
                if (p == start + 1 || atEndOfOperand()) {
                    throw error("'" + and.text() + "' at position " + and.pos() + " needs a term on both sides.",
                            and.pos(), "");
                }
                continue;
            }
            Query q = parseUnary();
            if (q != null) {
                parts.add(q);
            }
        }
        if (p == start) {
            int pos = p < tokens.size() ? tokens.get(p).pos() : text.length();
            throw error("Expected a search term at position " + pos + ".", pos, "");
        }
        if (parts.isEmpty()) {
            return null;
        }
        return parts.size() == 1 ? parts.get(0) : new And(List.copyOf(parts));
    }

    private @Nullable Query parseUnary() {
        if (at(Kind.NOT) || at(Kind.NEGATE)) {
            Token not = tokens.get(p++);
            if (atEndOfOperand()) {
                throw error("'" + not.text() + "' at position " + not.pos() + " has nothing to negate.", not.pos(), "");
            }
            Query inner = parseUnary();
            return inner == null ? null : new Not(inner);
        }
        return parsePrimary();
    }

    private @Nullable Query parsePrimary() {
        Token t = tokens.get(p++);
        return switch (t.kind()) {
            case LPAREN -> {
                if (at(Kind.RPAREN)) {
                    throw error("Empty parentheses at position " + t.pos() + ".", t.pos(),
                            "To search for \"()\" quote it or escape it (\\(\\)).");
                }
                Query inner = parseOr();
                if (!at(Kind.RPAREN)) {
                    throw error("Unbalanced '(' at position " + t.pos() + ".", t.pos(),
                            "Close the group with ')' or escape the parenthesis (\\().");
                }
                p++;
                yield inner;
            }
            case WORD -> term(t.text(), bareWordsAreRegex, Term.Target.CONTENT_OR_FILE_NAME, t.pos());
            case QUOTED -> term(t.text(), false, Term.Target.CONTENT_OR_FILE_NAME, t.pos());
            case REGEX -> term(t.text(), true, Term.Target.CONTENT_OR_FILE_NAME, t.pos());
            case FIELD -> field(t);
            default -> throw error("Unexpected '" + t.text() + "' at position " + t.pos() + ".", t.pos(), "");
        };
    }

    private @Nullable Query field(Token t) {
        String name = t.text();
        Token value = t.value();
        if (value == null) {
            throw new IllegalStateException(name);
        }
        if (FILE_FIELDS.contains(name)) {
            return fileTerm(value);
        }
        if (CONTENT_FIELDS.contains(name)) {
            return term(value.text(), value.kind() == Kind.REGEX || (value.kind() == Kind.WORD && bareWordsAreRegex),
                    Term.Target.CONTENT, value.pos());
        }
        if (name.equals("sym")) {
            return term(value.text(), value.kind() == Kind.REGEX, Term.Target.SYMBOL, value.pos());
        }
        if (LANG_FIELDS.contains(name)) {
            return new Filter(Filter.Kind.LANGUAGE,
                    Pattern.compile(value.text(), Pattern.LITERAL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        }
        if (REPO_FIELDS.contains(name)) {
            return new Filter(Filter.Kind.REPOSITORY, namePattern(value));
        }
        if (BRANCH_FIELDS.contains(name)) {
            return new Filter(Filter.Kind.BRANCH, namePattern(value));
        }
        if (mode == Mode.SOURCEGRAPH) {
            warnings.add(name + ":" + value.text() + " has no meaning for a local trigram index and was ignored.");
            return null;
        }
        throw error("'" + name + ":' at position " + t.pos() + " filters on type information, which the trigram " +
                    "index does not hold.", t.pos(),
                "Use the type-aware tools (find_types, find_methods, find_implementations) for structural questions.");
    }

    private Pattern namePattern(Token value) {
        if (value.kind() == Kind.QUOTED) {
            return Pattern.compile(value.text(), Pattern.LITERAL | Pattern.CASE_INSENSITIVE);
        }
        return compile(value.text(), Pattern.CASE_INSENSITIVE, value.pos());
    }

    private Term fileTerm(Token value) {
        String v = value.text();
        if (value.kind() == Kind.QUOTED) {
            return term(v, false, Term.Target.FILE_NAME, value.pos());
        }
        if (value.kind() == Kind.REGEX || !looksLikeGlob(v)) {
            return term(v, true, Term.Target.FILE_NAME, value.pos());
        }
        String regex = "(^|/)" + globToRegex(v) + "$";
        boolean sensitive = isCaseSensitive(v, false);
        Pattern pattern = compile(regex, sensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE, value.pos());
        return new Term(v, pattern, true, sensitive, Term.Target.FILE_NAME, List.of());
    }

    private static boolean looksLikeGlob(String v) {
        if (v.startsWith("*") || v.startsWith("?") || v.contains("**") || v.contains("/*") ||
            (v.contains("{") && v.contains(","))) {
            return true;
        }
        if (v.contains("*")) {
            try {
                Pattern.compile(v);
                return false;
            } catch (PatternSyntaxException e) {
                return true;
            }
        }
        return false;
    }

    private static String globToRegex(String glob) {
        StringBuilder sb = new StringBuilder();
        int braces = 0;
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                    i++;
                    if (i + 1 < glob.length() && glob.charAt(i + 1) == '/') {
                        i++;
                        sb.append("(.*/)?");
                    } else {
                        sb.append(".*");
                    }
                } else {
                    sb.append("[^/]*");
                }
            } else if (c == '?') {
                sb.append("[^/]");
            } else if (c == '{') {
                braces++;
                sb.append("(?:");
            } else if (c == '}' && braces > 0) {
                braces--;
                sb.append(')');
            } else if (c == ',' && braces > 0) {
                sb.append('|');
            } else {
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return sb.toString();
    }

    private Term term(String source, boolean regex, Term.Target target, int pos) {
        if (source.isEmpty()) {
            throw error("Empty pattern at position " + pos + ".", pos, "");
        }
        boolean sensitive = isCaseSensitive(source, regex);
        int flags = sensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        Pattern pattern = regex ?
                compile(source, flags | Pattern.MULTILINE, pos) :
                Pattern.compile(source, flags | Pattern.LITERAL);
        List<String> required = regex ? RegexLiterals.required(source) : List.of(source);
        return new Term(source, pattern, regex, sensitive, target, required);
    }

    private boolean isCaseSensitive(String source, boolean regex) {
        return switch (caseMode) {
            case YES -> true;
            case NO -> false;
            case AUTO -> {
                for (int i = 0; i < source.length(); i++) {
                    char c = source.charAt(i);
                    if (regex && c == '\\') {
                        // Escapes such as \S or \W are not upper-case text.
                        i++;
                        continue;
                    }
                    if (Character.isUpperCase(c)) {
                        yield true;
                    }
                }
                yield false;
            }
        };
    }

    private Pattern compile(String regex, int flags, int pos) {
        try {
            return Pattern.compile(regex, flags);
        } catch (PatternSyntaxException e) {
            throw error("Invalid regular expression at position " + pos + ": " + e.getDescription() + ".", pos,
                    "Check the regex syntax, or quote the text to search for it literally.");
        }
    }

    private QueryParseException error(String message, int position, String hint) {
        StringBuilder sb = new StringBuilder(message);
        if (!hint.isEmpty()) {
            sb.append(" Hint: ").append(hint);
        }
        if (mode == Mode.ZOEKT) {
            sb.append(PRIMER);
        }
        return new QueryParseException(sb.toString(), position);
    }
}
