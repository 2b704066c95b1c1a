/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): lexes and
 * parses Go text/template syntax — text, comments, trim markers, pipelines with
 * fields, variables, literals, functions and parentheses, if/else if/with/range/else/end,
 * break/continue, define/template/block.
 */
package io.github.verils.gotemplate;

import io.github.verils.gotemplate.Nodes.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Parser {
    private static final Set<String> KEYWORDS = Set.of("if", "else", "end", "range", "with", "define",
            "template", "block", "break", "continue");

    enum Kind {FIELD, DOT, VARIABLE, IDENT, KEYWORD, STRING, NUMBER, BOOL, NIL, PIPE, LPAREN, RPAREN, DECLARE, ASSIGN, COMMA}

    record Token(Kind kind, String text, Object value, boolean spaceBefore) {
    }

    /**
     * A piece of the template: text (tokens null) or an action.
     */
    record Item(String text, List<Token> tokens, int line, String source) {
    }

    private final String name;
    private final String input;
    private final Map<String, ListNode> defined;
    private final List<Item> items = new ArrayList<>();
    private int next;
    private int rangeDepth;
    private int depth;
    private final List<String> vars = new ArrayList<>();

    Parser(String name, String input, Map<String, ListNode> defined) {
        this.name = name;
        this.input = input;
        this.defined = defined;
    }

    ListNode parse() throws TemplateParseException {
        lex();
        vars.add("$");
        List<Node> nodes = new ArrayList<>();
        Item stop = parseInto(nodes);
        if (stop != null) {
            throw error(stop, "unexpected {{" + stop.tokens.get(0).text + "}}");
        }
        return new ListNode(nodes);
    }

    // ---------------------------------------------------------------- lexing

    private void lex() throws TemplateParseException {
        int pos = 0;
        int n = input.length();
        while (pos < n) {
            int open = input.indexOf("{{", pos);
            if (open < 0) {
                items.add(new Item(input.substring(pos), null, lineAt(pos), null));
                break;
            }
            String text = input.substring(pos, open);
            int p = open + 2;
            if (p + 1 < n && input.charAt(p) == '-' && isSpace(input.charAt(p + 1))) {
                text = text.stripTrailing();
                p += 2;
            }
            if (!text.isEmpty()) {
                items.add(new Item(text, null, lineAt(pos), null));
            }
            int line = lineAt(open);
            boolean trimRight;
            if (input.startsWith("/*", skipSpace(p))) {
                int end = input.indexOf("*/", skipSpace(p) + 2);
                if (end < 0) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": unclosed comment");
                }
                int q = skipSpace(end + 2);
                if (input.startsWith("-}}", q) && q > end + 2) {
                    trimRight = true;
                    pos = q + 3;
                } else if (input.startsWith("}}", q)) {
                    trimRight = false;
                    pos = q + 2;
                } else {
                    throw new TemplateParseException("template: " + name + ":" + line + ": comment ends before closing delimiter");
                }
            } else {
                List<Token> tokens = new ArrayList<>();
                int[] end = new int[1];
                trimRight = lexAction(p, line, tokens, end);
                pos = end[0];
                items.add(new Item(null, tokens, line, input.substring(open, pos)));
            }
            if (trimRight) {
                while (pos < n && isSpace(input.charAt(pos))) {
                    pos++;
                }
            }
        }
    }

    private boolean lexAction(int p, int line, List<Token> tokens, int[] end) throws TemplateParseException {
        int n = input.length();
        boolean space = true;
        int parens = 0;
        while (true) {
            if (p >= n) {
                throw new TemplateParseException("template: " + name + ":" + line + ": unclosed action");
            }
            char c = input.charAt(p);
            if (isSpace(c)) {
                if (input.startsWith("-}}", p + 1)) {
                    end[0] = p + 4;
                    return true;
                }
                p++;
                space = true;
                continue;
            }
            if (input.startsWith("}}", p)) {
                if (parens > 0) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": unclosed left paren");
                }
                end[0] = p + 2;
                return false;
            }
            int start = p;
            Kind kind;
            Object value = null;
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                p++;
                while (true) {
                    if (p >= n || input.charAt(p) == '\n') {
                        throw new TemplateParseException("template: " + name + ":" + line + ": unterminated quoted string");
                    }
                    char d = input.charAt(p);
                    if (d == '"') {
                        p++;
                        break;
                    }
                    if (d == '\\') {
                        p = unescape(p, sb, line);
                    } else {
                        sb.append(d);
                        p++;
                    }
                }
                kind = Kind.STRING;
                value = sb.toString();
            } else if (c == '`') {
                int close = input.indexOf('`', p + 1);
                if (close < 0) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": unterminated raw quoted string");
                }
                kind = Kind.STRING;
                value = input.substring(p + 1, close).replace("\r", "");
                p = close + 1;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                p++;
                if (p < n && input.charAt(p) == '\\') {
                    p = unescape(p, sb, line);
                } else if (p < n) {
                    sb.appendCodePoint(input.codePointAt(p));
                    p += Character.charCount(input.codePointAt(p));
                }
                if (p >= n || input.charAt(p) != '\'' || sb.isEmpty()) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": malformed character constant");
                }
                p++;
                kind = Kind.NUMBER;
                value = (long) sb.codePointAt(0);
            } else if (c == '|') {
                kind = Kind.PIPE;
                p++;
            } else if (c == '(') {
                kind = Kind.LPAREN;
                parens++;
                p++;
            } else if (c == ')') {
                if (--parens < 0) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": unexpected right paren");
                }
                kind = Kind.RPAREN;
                p++;
            } else if (c == ',') {
                kind = Kind.COMMA;
                p++;
            } else if (input.startsWith(":=", p)) {
                kind = Kind.DECLARE;
                p += 2;
            } else if (c == '=') {
                kind = Kind.ASSIGN;
                p++;
            } else if (c == '$') {
                p++;
                while (p < n && isAlnum(input.charAt(p))) {
                    p++;
                }
                kind = Kind.VARIABLE;
            } else if (c == '.' && (p + 1 >= n || !Character.isDigit(input.charAt(p + 1)))) {
                p++;
                if (p < n && isAlnum(input.charAt(p))) {
                    while (p < n && isAlnum(input.charAt(p))) {
                        p++;
                    }
                    kind = Kind.FIELD;
                } else {
                    kind = Kind.DOT;
                }
            } else if (Character.isDigit(c) || c == '.' || (c == '+' || c == '-') && p + 1 < n
                                                            && (Character.isDigit(input.charAt(p + 1)) || input.charAt(p + 1) == '.')) {
                p++;
                while (p < n && (isAlnum(input.charAt(p)) || input.charAt(p) == '.'
                                 || (input.charAt(p) == '+' || input.charAt(p) == '-')
                                    && "eEpP".indexOf(input.charAt(p - 1)) >= 0 && !input.substring(start, p).matches("[+-]?0[xX].*[eE]"))) {
                    p++;
                }
                kind = Kind.NUMBER;
                value = number(input.substring(start, p), line);
            } else if (Character.isLetter(c) || c == '_') {
                while (p < n && isAlnum(input.charAt(p))) {
                    p++;
                }
                String word = input.substring(start, p);
                if (KEYWORDS.contains(word)) {
                    kind = Kind.KEYWORD;
                } else if (word.equals("true") || word.equals("false")) {
                    kind = Kind.BOOL;
                    value = Boolean.parseBoolean(word);
                } else if (word.equals("nil")) {
                    kind = Kind.NIL;
                } else {
                    kind = Kind.IDENT;
                }
            } else {
                throw new TemplateParseException("template: " + name + ":" + line + ": unexpected \"" + c + "\" in command");
            }
            tokens.add(new Token(kind, input.substring(start, p), value, space));
            space = false;
        }
    }

    private int unescape(int p, StringBuilder sb, int line) throws TemplateParseException {
        if (p + 1 >= input.length()) {
            throw new TemplateParseException("template: " + name + ":" + line + ": unterminated quoted string");
        }
        char e = input.charAt(p + 1);
        switch (e) {
            case 'n' -> sb.append('\n');
            case 't' -> sb.append('\t');
            case 'r' -> sb.append('\r');
            case 'a' -> sb.append('\u0007');
            case 'b' -> sb.append('\b');
            case 'f' -> sb.append('\f');
            case 'v' -> sb.append('\u000b');
            case '\\', '"', '\'' -> sb.append(e);
            case 'x', 'u', 'U' -> {
                int len = e == 'x' ? 2 : e == 'u' ? 4 : 8;
                if (p + 2 + len > input.length()) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": invalid escape");
                }
                try {
                    sb.appendCodePoint(Integer.parseInt(input.substring(p + 2, p + 2 + len), 16));
                } catch (IllegalArgumentException ex) {
                    throw new TemplateParseException("template: " + name + ":" + line + ": invalid escape");
                }
                return p + 2 + len;
            }
            default -> {
                if (e >= '0' && e <= '7' && p + 4 <= input.length() && input.substring(p + 1, p + 4).matches("[0-7]{3}")) {
                    sb.append((char) Integer.parseInt(input.substring(p + 1, p + 4), 8));
                    return p + 4;
                }
                throw new TemplateParseException("template: " + name + ":" + line + ": unknown escape sequence \\" + e);
            }
        }
        return p + 2;
    }

    private Object number(String text, int line) throws TemplateParseException {
        String t = text.replace("_", "");
        boolean negative = t.startsWith("-");
        String digits = t.startsWith("-") || t.startsWith("+") ? t.substring(1) : t;
        try {
            String lower = digits.toLowerCase();
            long v;
            if (lower.startsWith("0x")) {
                v = Long.parseLong(digits.substring(2), 16);
            } else if (lower.startsWith("0b")) {
                v = Long.parseLong(digits.substring(2), 2);
            } else if (lower.startsWith("0o")) {
                v = Long.parseLong(digits.substring(2), 8);
            } else if (digits.matches("0[0-7]+")) {
                v = Long.parseLong(digits.substring(1), 8);
            } else if (digits.matches("\\d+")) {
                v = Long.parseLong(digits);
            } else {
                return Double.parseDouble(t);
            }
            return negative ? -v : v;
        } catch (NumberFormatException e) {
            throw new TemplateParseException("template: " + name + ":" + line + ": bad number syntax: \"" + text + "\"");
        }
    }

    private int skipSpace(int p) {
        while (p < input.length() && isSpace(input.charAt(p))) {
            p++;
        }
        return p;
    }

    private int lineAt(int pos) {
        int line = 1;
        for (int i = 0; i < pos; i++) {
            if (input.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isAlnum(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parses items into {@code nodes} until {{end}} or {{else ...}}, which is returned (null at the end of input).
     */
    private Item parseInto(List<Node> nodes) throws TemplateParseException {
        while (next < items.size()) {
            Item item = items.get(next++);
            if (item.tokens == null) {
                nodes.add(new TextNode(item.text));
                continue;
            }
            List<Token> tokens = item.tokens;
            if (tokens.isEmpty()) {
                throw error(item, "missing value for command");
            }
            Token first = tokens.get(0);
            if (first.kind != Kind.KEYWORD) {
                nodes.add(new ActionNode(item.line, item.source, pipeline(item, tokens, 0, tokens.size(), false)));
                continue;
            }
            switch (first.text) {
                case "end", "else" -> {
                    return item;
                }
                case "if" -> nodes.add(control(Control.IF, item, 1));
                case "with" -> nodes.add(control(Control.WITH, item, 1));
                case "range" -> nodes.add(control(Control.RANGE, item, 1));
                case "break", "continue" -> {
                    if (rangeDepth == 0) {
                        throw error(item, "{{" + first.text + "}} outside {{range}}");
                    }
                    if (tokens.size() > 1) {
                        throw error(item, "unexpected " + tokens.get(1).text + " in {{" + first.text + "}}");
                    }
                    nodes.add(first.text.equals("break") ? new BreakNode() : new ContinueNode());
                }
                case "template" -> {
                    String tname = templateName(item, "template");
                    Pipe pipe = tokens.size() > 2 ? pipeline(item, tokens, 2, tokens.size(), false) : null;
                    nodes.add(new TemplateNode(item.line, item.source, tname, pipe));
                }
                case "block" -> {
                    String tname = templateName(item, "block");
                    if (tokens.size() < 3) {
                        throw error(item, "missing pipeline in block clause");
                    }
                    Pipe pipe = pipeline(item, tokens, 2, tokens.size(), false);
                    defined.put(tname, body(item, "block"));
                    nodes.add(new TemplateNode(item.line, item.source, tname, pipe));
                }
                case "define" -> {
                    if (depth > 0) {
                        throw error(item, "unexpected {{define}}");
                    }
                    parseDefine(item);
                }
                default -> throw error(item, "unexpected " + first.text);
            }
        }
        return null;
    }

    private void parseDefine(Item item) throws TemplateParseException {
        String tname = templateName(item, "define");
        if (item.tokens.size() > 2) {
            throw error(item, "unexpected " + item.tokens.get(2).text + " in define clause");
        }
        List<String> saved = new ArrayList<>(vars);
        vars.clear();
        vars.add("$");
        defined.put(tname, body(item, "define"));
        vars.clear();
        vars.addAll(saved);
    }

    private ListNode body(Item item, String what) throws TemplateParseException {
        List<Node> nodes = new ArrayList<>();
        depth++;
        Item stop = parseInto(nodes);
        depth--;
        if (stop == null) {
            throw error(item, "unexpected EOF in " + what);
        }
        if (!stop.tokens.get(0).text.equals("end") || stop.tokens.size() > 1) {
            throw error(stop, "unexpected {{" + stop.tokens.get(0).text + "}} in " + what);
        }
        return new ListNode(nodes);
    }

    private String templateName(Item item, String what) throws TemplateParseException {
        if (item.tokens.size() < 2 || item.tokens.get(1).kind != Kind.STRING) {
            throw error(item, "missing or bad name in " + what + " clause");
        }
        return (String) item.tokens.get(1).value;
    }

    /**
     * if/with/range starting at token {@code from} of the item; consumes through the matching {{end}}.
     */
    private ControlNode control(Control kind, Item item, int from) throws TemplateParseException {
        String what = kind.name().toLowerCase();
        int mark = vars.size();
        Pipe pipe = pipeline(item, item.tokens, from, item.tokens.size(), kind == Control.RANGE);
        if (kind == Control.RANGE) {
            rangeDepth++;
        }
        List<Node> body = new ArrayList<>();
        depth++;
        Item stop = parseInto(body);
        if (kind == Control.RANGE) {
            rangeDepth--;
        }
        ListNode elseBody = null;
        if (stop == null) {
            throw error(item, "unexpected EOF in " + what);
        }
        if (stop.tokens.get(0).text.equals("else")) {
            List<Token> tokens = stop.tokens;
            if (tokens.size() > 1) {
                Token t = tokens.get(1);
                if (kind == Control.RANGE || t.kind != Kind.KEYWORD || !(t.text.equals("if") || t.text.equals("with"))) {
                    throw error(stop, "unexpected " + t.text + " in else");
                }
                // {{else if x}} is {{else}}{{if x}}...{{end}} sharing one {{end}}
                ControlNode nested = control(t.text.equals("if") ? Control.IF : Control.WITH, stop, 2);
                elseBody = new ListNode(List.of(nested));
            } else {
                List<Node> nodes = new ArrayList<>();
                Item end = parseInto(nodes);
                if (end == null) {
                    throw error(item, "unexpected EOF in " + what);
                }
                if (!end.tokens.get(0).text.equals("end") || end.tokens.size() > 1) {
                    throw error(end, "expected end; found {{" + end.tokens.get(0).text + "}}");
                }
                elseBody = new ListNode(nodes);
            }
        } else if (stop.tokens.size() > 1) {
            throw error(stop, "unexpected " + stop.tokens.get(1).text + " in end");
        }
        depth--;
        while (vars.size() > mark) {
            vars.remove(vars.size() - 1);
        }
        return new ControlNode(kind, item.line, item.source, pipe, new ListNode(body), elseBody);
    }

    private Pipe pipeline(Item item, List<Token> tokens, int from, int to, boolean range) throws TemplateParseException {
        List<String> declared = new ArrayList<>();
        boolean assign = false;
        int p = from;
        if (p + 1 < to && tokens.get(p).kind == Kind.VARIABLE) {
            Kind after = tokens.get(p + 1).kind;
            if (after == Kind.DECLARE || after == Kind.ASSIGN) {
                declared.add(tokens.get(p).text);
                assign = after == Kind.ASSIGN;
                p += 2;
            } else if (after == Kind.COMMA && range && p + 3 < to && tokens.get(p + 2).kind == Kind.VARIABLE
                       && (tokens.get(p + 3).kind == Kind.DECLARE || tokens.get(p + 3).kind == Kind.ASSIGN)) {
                declared.add(tokens.get(p).text);
                declared.add(tokens.get(p + 2).text);
                assign = tokens.get(p + 3).kind == Kind.ASSIGN;
                p += 4;
            } else if (after == Kind.COMMA) {
                throw error(item, "too many declarations in command");
            }
        }
        for (String v : declared) {
            if (assign) {
                checkVariable(item, v);
            } else {
                vars.add(v);
            }
        }
        List<Command> commands = new ArrayList<>();
        List<Arg> args = new ArrayList<>();
        int[] pos = {p};
        while (pos[0] < to) {
            Token t = tokens.get(pos[0]);
            if (t.kind == Kind.PIPE) {
                if (args.isEmpty()) {
                    throw error(item, "missing command");
                }
                commands.add(new Command(args));
                args = new ArrayList<>();
                pos[0]++;
                continue;
            }
            args.add(operand(item, tokens, pos, to));
        }
        if (args.isEmpty()) {
            throw error(item, commands.isEmpty() ? "missing value for " + (from > 0 ? tokens.get(from - 1).text : "command") : "missing command");
        }
        commands.add(new Command(args));
        for (int i = 1; i < commands.size(); i++) {
            Arg first = commands.get(i).args().get(0);
            if (first instanceof LiteralArg) {
                throw error(item, "non executable command in pipeline stage " + (i + 1));
            }
        }
        return new Pipe(declared, assign, commands);
    }

    private Arg operand(Item item, List<Token> tokens, int[] pos, int to) throws TemplateParseException {
        Token t = tokens.get(pos[0]++);
        Arg arg;
        switch (t.kind) {
            case DOT -> arg = new FieldArg(List.of());
            case FIELD -> {
                List<String> path = new ArrayList<>();
                path.add(t.text.substring(1));
                chain(tokens, pos, to, path);
                return new FieldArg(path);
            }
            case VARIABLE -> {
                checkVariable(item, t.text);
                List<String> path = new ArrayList<>();
                chain(tokens, pos, to, path);
                return new VariableArg(t.text, path);
            }
            case IDENT -> {
                if (!Executor.isFunction(t.text)) {
                    throw error(item, "function \"" + t.text + "\" not defined");
                }
                arg = new FunctionArg(t.text);
            }
            case STRING, NUMBER, BOOL -> arg = new LiteralArg(t.value);
            case NIL -> arg = new LiteralArg(null);
            case LPAREN -> {
                int open = 1;
                int start = pos[0];
                while (pos[0] < to) {
                    Kind k = tokens.get(pos[0]).kind;
                    if (k == Kind.LPAREN) {
                        open++;
                    } else if (k == Kind.RPAREN && --open == 0) {
                        break;
                    }
                    pos[0]++;
                }
                if (open != 0) {
                    throw error(item, "unclosed left paren");
                }
                Pipe inner = pipeline(item, tokens, start, pos[0], false);
                pos[0]++;
                List<String> path = new ArrayList<>();
                chain(tokens, pos, to, path);
                return new PipeArg(inner, path);
            }
            default -> throw error(item, "unexpected \"" + t.text + "\" in operand");
        }
        if (pos[0] < to && tokens.get(pos[0]).kind == Kind.FIELD && !tokens.get(pos[0]).spaceBefore) {
            throw error(item, "unexpected " + tokens.get(pos[0]).text + " in operand");
        }
        return arg;
    }

    private static void chain(List<Token> tokens, int[] pos, int to, List<String> path) {
        while (pos[0] < to && tokens.get(pos[0]).kind == Kind.FIELD && !tokens.get(pos[0]).spaceBefore) {
            path.add(tokens.get(pos[0]++).text.substring(1));
        }
    }

    private void checkVariable(Item item, String variable) throws TemplateParseException {
        if (!vars.contains(variable)) {
            throw error(item, "undefined variable \"" + variable + "\"");
        }
    }

    private TemplateParseException error(Item item, String message) {
        return new TemplateParseException("template: " + name + ":" + item.line + ": " + message);
    }
}
