/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): renders a
 * parse tree against data the way Go's text/template does — fields of maps and beans, variables,
 * if/with/range/else, break/continue, {{template}}, and the built-in functions and, or, not, len,
 * index, slice, print, printf, println, eq, ne, lt, le, gt, ge, html, js, urlquery.
 */
package io.github.verils.gotemplate;

import io.github.verils.gotemplate.Nodes.*;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Executor {
    private static final Set<String> FUNCTIONS = Set.of("and", "or", "not", "len", "index", "slice", "print",
            "printf", "println", "eq", "ne", "lt", "le", "gt", "ge", "html", "js", "urlquery", "call");
    /**
     * Nested {{template}} calls stop at a depth of 1000 in this stub. Go's text/template allows
     * 100000 on most platforms, so deeply recursive templates fail much sooner here.
     */
    private static final int MAX_DEPTH = 1000;

    private static final class Break extends RuntimeException {
        Break() {
            super(null, null, false, false);
        }
    }

    private static final class Continue extends RuntimeException {
        Continue() {
            super(null, null, false, false);
        }
    }

    private final String name;
    private final Map<String, ListNode> set;
    private final Writer out;
    private final List<Object[]> vars = new ArrayList<>();
    private String current;
    private int line;
    private String source = "";
    private int depth;

    Executor(String name, Map<String, ListNode> set, Writer out) {
        this.name = name;
        this.set = set;
        this.out = out;
        this.current = name;
    }

    static boolean isFunction(String name) {
        return FUNCTIONS.contains(name);
    }

    void run(ListNode body, Object data) throws TemplateExecutionException, IOException {
        vars.add(new Object[]{"$", data});
        try {
            walk(data, body);
        } catch (Failure e) {
            throw new TemplateExecutionException("template: " + name + ":" + line + ": executing \"" + current
                                                 + "\" at <" + source + ">: " + e.getMessage());
        }
    }

    /**
     * An execution error, carried up to {@link #run} where it gets the template position.
     */
    private static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message, null, false, false);
        }
    }

    private static Failure fail(String message) {
        return new Failure(message);
    }

    private void walk(Object dot, Node node) throws IOException {
        if (node instanceof ListNode list) {
            for (Node n : list.nodes()) {
                walk(dot, n);
            }
        } else if (node instanceof TextNode text) {
            out.write(text.text());
        } else if (node instanceof ActionNode action) {
            at(action.line(), action.source());
            Object value = evalPipe(dot, action.pipe());
            if (action.pipe().vars().isEmpty()) {
                out.write(printable(value));
            }
        } else if (node instanceof ControlNode control) {
            at(control.line(), control.source());
            int mark = vars.size();
            try {
                if (control.kind() == Control.RANGE) {
                    range(dot, control);
                } else {
                    Object value = evalPipe(dot, control.pipe());
                    if (isTrue(value)) {
                        walk(control.kind() == Control.WITH ? value : dot, control.body());
                    } else if (control.elseBody() != null) {
                        walk(dot, control.elseBody());
                    }
                }
            } finally {
                pop(mark);
            }
        } else if (node instanceof TemplateNode call) {
            at(call.line(), call.source());
            ListNode body = set.get(call.name());
            if (body == null) {
                throw fail("no such template \"" + call.name() + "\"");
            }
            Object value = call.pipe() == null ? null : evalPipe(dot, call.pipe());
            if (++depth > MAX_DEPTH) {
                throw fail("exceeded maximum template depth (" + MAX_DEPTH + ")");
            }
            List<Object[]> saved = new ArrayList<>(vars);
            String savedName = current;
            vars.clear();
            vars.add(new Object[]{"$", value});
            current = call.name();
            try {
                walk(value, body);
            } finally {
                vars.clear();
                vars.addAll(saved);
                current = savedName;
                depth--;
            }
        } else if (node instanceof BreakNode) {
            throw new Break();
        } else if (node instanceof ContinueNode) {
            throw new Continue();
        }
    }

    private void at(int line, String source) {
        this.line = line;
        this.source = source.replaceAll("^\\{\\{-?\\s*|\\s*-?}}$", "");
    }

    private void range(Object dot, ControlNode control) throws IOException {
        Pipe pipe = control.pipe();
        Object value = evalPipe(dot, new Pipe(List.of(), false, pipe.commands()));
        List<Object[]> entries = new ArrayList<>();
        if (value instanceof Map<?, ?> map) {
            for (Object key : sortedKeys(map)) {
                entries.add(new Object[]{key, map.get(key)});
            }
        } else if (value instanceof Iterable<?> it) {
            long i = 0;
            for (Object o : it) {
                entries.add(new Object[]{i++, o});
            }
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                entries.add(new Object[]{(long) i, Array.get(value, i)});
            }
        } else if (value instanceof Number n && isIntegral(n)) {
            if (pipe.vars().size() > 1) {
                throw fail("can't use " + n + " to iterate over more than one variable");
            }
            for (long i = 0; i < n.longValue(); i++) {
                entries.add(new Object[]{i, i});
            }
        } else if (value != null) {
            throw fail("range can't iterate over " + goString(value));
        }
        if (entries.isEmpty()) {
            if (control.elseBody() != null) {
                walk(dot, control.elseBody());
            }
            return;
        }
        for (Object[] entry : entries) {
            int mark = vars.size();
            if (pipe.vars().size() == 1) {
                setVar(pipe.vars().get(0), entry[1], pipe.assign());
            } else if (pipe.vars().size() == 2) {
                setVar(pipe.vars().get(0), entry[0], pipe.assign());
                setVar(pipe.vars().get(1), entry[1], pipe.assign());
            }
            try {
                walk(entry[1], control.body());
            } catch (Continue c) {
                // next element
            } catch (Break b) {
                break;
            } finally {
                pop(mark);
            }
        }
    }

    private void pop(int mark) {
        while (vars.size() > mark) {
            vars.remove(vars.size() - 1);
        }
    }

    private void setVar(String variable, Object value, boolean assign) {
        if (assign) {
            for (int i = vars.size() - 1; i >= 0; i--) {
                if (vars.get(i)[0].equals(variable)) {
                    vars.get(i)[1] = value;
                    return;
                }
            }
            throw fail("undefined variable: " + variable);
        }
        vars.add(new Object[]{variable, value});
    }

    private Object variable(String variable) {
        for (int i = vars.size() - 1; i >= 0; i--) {
            if (vars.get(i)[0].equals(variable)) {
                return vars.get(i)[1];
            }
        }
        throw fail("undefined variable: " + variable);
    }

    // ---------------------------------------------------------------- evaluation

    private Object evalPipe(Object dot, Pipe pipe) {
        Object value = null;
        boolean first = true;
        for (Command cmd : pipe.commands()) {
            value = evalCommand(dot, cmd, value, !first);
            first = false;
        }
        for (String v : pipe.vars()) {
            setVar(v, value, pipe.assign());
        }
        return value;
    }

    private Object evalCommand(Object dot, Command cmd, Object piped, boolean hasPiped) {
        Arg first = cmd.args().get(0);
        if (first instanceof FunctionArg fn) {
            List<Arg> args = cmd.args().subList(1, cmd.args().size());
            return call(dot, fn.name(), args, piped, hasPiped);
        }
        if (cmd.args().size() > 1 || hasPiped) {
            throw fail("can't give argument to non-function " + describe(first));
        }
        return evalArg(dot, first);
    }

    private Object evalArg(Object dot, Arg arg) {
        if (arg instanceof FieldArg f) {
            return fields(dot, f.path());
        } else if (arg instanceof VariableArg v) {
            return fields(variable(v.name()), v.path());
        } else if (arg instanceof LiteralArg l) {
            return l.value();
        } else if (arg instanceof PipeArg p) {
            return fields(evalPipe(dot, new Pipe(List.of(), false, p.pipe().commands())), p.path());
        } else if (arg instanceof FunctionArg fn) {
            return call(dot, fn.name(), List.of(), null, false);
        }
        throw fail("can't evaluate " + arg);
    }

    private static String describe(Arg arg) {
        if (arg instanceof FieldArg f) {
            return f.path().isEmpty() ? "." : "." + String.join(".", f.path());
        } else if (arg instanceof VariableArg v) {
            return v.name() + (v.path().isEmpty() ? "" : "." + String.join(".", v.path()));
        } else if (arg instanceof LiteralArg l) {
            return goString(l.value());
        }
        return "(pipeline)";
    }

    private Object fields(Object receiver, List<String> path) {
        Object value = receiver;
        for (String field : path) {
            value = field(value, field);
        }
        return value;
    }

    private static Object field(Object receiver, String field) {
        if (receiver == null) {
            return null;
        }
        if (receiver instanceof Map<?, ?> map) {
            return map.get(field);
        }
        Class<?> type = receiver.getClass();
        String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        for (String method : List.of(field, "get" + cap, "is" + cap)) {
            try {
                Method m = type.getMethod(method);
                if (m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return m.invoke(receiver);
                }
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw fail("error calling " + field + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }
        try {
            Field f = type.getField(field);
            return f.get(receiver);
        } catch (ReflectiveOperationException e) {
            throw fail("can't evaluate field " + field + " in type " + typeName(receiver));
        }
    }

    // ---------------------------------------------------------------- functions

    private Object call(Object dot, String fn, List<Arg> argNodes, Object piped, boolean hasPiped) {
        int count = argNodes.size() + (hasPiped ? 1 : 0);
        // and/or evaluate lazily: the first falsy (and) or truthy (or) argument is the result
        if (fn.equals("and") || fn.equals("or")) {
            if (count < 1) {
                throw fail("wrong number of args for " + fn + ": want at least 1 got 0");
            }
            Object value = null;
            for (int i = 0; i < count; i++) {
                value = i < argNodes.size() ? evalArg(dot, argNodes.get(i)) : piped;
                if (isTrue(value) == fn.equals("or")) {
                    return value;
                }
            }
            return value;
        }
        List<Object> args = new ArrayList<>(count);
        for (Arg a : argNodes) {
            args.add(evalArg(dot, a));
        }
        if (hasPiped) {
            args.add(piped);
        }
        switch (fn) {
            case "not" -> {
                want(fn, args, 1);
                return !isTrue(args.get(0));
            }
            case "len" -> {
                want(fn, args, 1);
                return (long) length(args.get(0));
            }
            case "index" -> {
                atLeast(fn, args, 1);
                Object value = args.get(0);
                for (Object key : args.subList(1, args.size())) {
                    value = index(value, key);
                }
                return value;
            }
            case "slice" -> {
                atLeast(fn, args, 1);
                return slice(args.get(0), args.subList(1, args.size()));
            }
            case "print" -> {
                return sprint(args);
            }
            case "println" -> {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < args.size(); i++) {
                    sb.append(i > 0 ? " " : "").append(goString(args.get(i)));
                }
                return sb.append('\n').toString();
            }
            case "printf" -> {
                atLeast(fn, args, 1);
                if (!(args.get(0) instanceof String format)) {
                    throw fail("wrong type for value; expected string; got " + typeName(args.get(0)));
                }
                return Format.sprintf(format, args.subList(1, args.size()));
            }
            case "eq" -> {
                atLeast(fn, args, 2);
                for (Object other : args.subList(1, args.size())) {
                    if (equal(args.get(0), other)) {
                        return true;
                    }
                }
                return false;
            }
            case "ne" -> {
                want(fn, args, 2);
                return !equal(args.get(0), args.get(1));
            }
            case "lt", "le", "gt", "ge" -> {
                want(fn, args, 2);
                int c = compare(args.get(0), args.get(1));
                return switch (fn) {
                    case "lt" -> c < 0;
                    case "le" -> c <= 0;
                    case "gt" -> c > 0;
                    default -> c >= 0;
                };
            }
            case "html" -> {
                return html(evalArgsString(args));
            }
            case "js" -> {
                return js(evalArgsString(args));
            }
            case "urlquery" -> {
                return URLEncoder.encode(evalArgsString(args), StandardCharsets.UTF_8)
                        .replace("*", "%2A").replace("%7E", "~");
            }
            // "call" is accepted as a function name but always ends here with an error in this
            // stub. In Go's text/template, call invokes a function value taken from the data.
            default -> throw fail("can't call " + fn + ": functions can't be passed in this template's data");
        }
    }

    private static void want(String fn, List<Object> args, int n) {
        if (args.size() != n) {
            throw fail("wrong number of args for " + fn + ": want " + n + " got " + args.size());
        }
    }

    private static void atLeast(String fn, List<Object> args, int n) {
        if (args.size() < n) {
            throw fail("wrong number of args for " + fn + ": want at least " + n + " got " + args.size());
        }
    }

    private static String evalArgsString(List<Object> args) {
        if (args.size() == 1 && args.get(0) instanceof String s) {
            return s;
        }
        return sprint(args);
    }

    /**
     * Go's fmt.Sprint: a space goes between operands when neither is a string.
     */
    static String sprint(List<Object> args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.size(); i++) {
            if (i > 0 && !(args.get(i) instanceof String) && !(args.get(i - 1) instanceof String)) {
                sb.append(' ');
            }
            sb.append(goString(args.get(i)));
        }
        return sb.toString();
    }

    private static int length(Object value) {
        if (value instanceof CharSequence s) {
            return s.toString().getBytes(StandardCharsets.UTF_8).length;
        } else if (value instanceof Collection<?> c) {
            return c.size();
        } else if (value instanceof Map<?, ?> m) {
            return m.size();
        } else if (value != null && value.getClass().isArray()) {
            return Array.getLength(value);
        }
        throw fail("len of " + (value == null ? "nil pointer" : "type " + typeName(value)));
    }

    private static Object index(Object value, Object key) {
        if (value == null) {
            throw fail("index of untyped nil");
        }
        if (value instanceof Map<?, ?> map) {
            return map.get(key);
        }
        if (!(key instanceof Number n) || !isIntegral(n)) {
            throw fail("cannot index slice/array with type " + typeName(key));
        }
        long i = n.longValue();
        int len;
        if (value instanceof List<?> list) {
            len = list.size();
            if (i < 0 || i >= len) {
                throw fail("error calling index: index out of range: " + i);
            }
            return list.get((int) i);
        } else if (value.getClass().isArray()) {
            len = Array.getLength(value);
            if (i < 0 || i >= len) {
                throw fail("error calling index: index out of range: " + i);
            }
            return Array.get(value, (int) i);
        } else if (value instanceof String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            if (i < 0 || i >= bytes.length) {
                throw fail("error calling index: index out of range: " + i);
            }
            return (long) (bytes[(int) i] & 0xff);
        }
        throw fail("can't index item of type " + typeName(value));
    }

    private static Object slice(Object value, List<Object> bounds) {
        if (bounds.size() > 3) {
            throw fail("too many slice indexes: " + bounds.size());
        }
        int len;
        if (value instanceof String s) {
            len = s.getBytes(StandardCharsets.UTF_8).length;
            if (bounds.size() == 3) {
                throw fail("cannot 3-index slice a string");
            }
        } else if (value instanceof List<?> l) {
            len = l.size();
        } else {
            throw fail("can't slice item of type " + typeName(value));
        }
        int[] idx = {0, len};
        for (int i = 0; i < Math.min(bounds.size(), 2); i++) {
            if (!(bounds.get(i) instanceof Number n) || !isIntegral(n)) {
                throw fail("cannot index slice/array with type " + typeName(bounds.get(i)));
            }
            idx[i] = n.intValue();
        }
        if (idx[0] < 0 || idx[1] > len || idx[0] > idx[1]) {
            throw fail("error calling slice: index out of range: " + idx[0] + ":" + idx[1]);
        }
        if (value instanceof String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            return new String(bytes, idx[0], idx[1] - idx[0], StandardCharsets.UTF_8);
        }
        return new ArrayList<>(((List<?>) value).subList(idx[0], idx[1]));
    }

    private static boolean equal(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return compareNumbers(x, y) == 0;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (kind(a) != kind(b)) {
            throw fail("error calling eq: incompatible types for comparison");
        }
        return Objects.equals(a, b);
    }

    private static int kind(Object value) {
        return value instanceof CharSequence ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : 3;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return compareNumbers(x, y);
        }
        if (a instanceof String x && b instanceof String y) {
            return x.compareTo(y);
        }
        if (a == null || b == null || a.getClass() != b.getClass()) {
            throw fail("incompatible types for comparison");
        }
        throw fail("invalid type for comparison");
    }

    private static int compareNumbers(Number x, Number y) {
        return toBigDecimal(x).compareTo(toBigDecimal(y));
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal b) {
            return b;
        } else if (n instanceof BigInteger b) {
            return new BigDecimal(b);
        } else if (isIntegral(n)) {
            return BigDecimal.valueOf(n.longValue());
        }
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw fail("invalid number for comparison: " + d);
        }
        return new BigDecimal(d);
    }

    static boolean isIntegral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte
               || n instanceof BigInteger || n instanceof java.util.concurrent.atomic.AtomicLong
               || n instanceof java.util.concurrent.atomic.AtomicInteger;
    }

    static boolean isTrue(Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean b) {
            return b;
        } else if (value instanceof Number n) {
            return isIntegral(n) ? toBigDecimal(n).signum() != 0 : n.doubleValue() != 0;
        } else if (value instanceof CharSequence s) {
            return !s.isEmpty();
        } else if (value instanceof Collection<?> c) {
            return !c.isEmpty();
        } else if (value instanceof Map<?, ?> m) {
            return !m.isEmpty();
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) > 0;
        } else if (value instanceof Optional<?> o) {
            return o.isPresent();
        }
        return true;
    }

    private static String html(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("&#34;");
                case '\'' -> sb.append("&#39;");
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '\0' -> sb.append('\uFFFD');
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String js(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\'' -> sb.append("\\'");
                case '"' -> sb.append("\\\"");
                case '<' -> sb.append("\\u003C");
                case '>' -> sb.append("\\u003E");
                case '&' -> sb.append("\\u0026");
                case '=' -> sb.append("\\u003D");
                default -> {
                    if (c < ' ') {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- printing

    /**
     * What an action prints: a missing or nil value prints as {@code <no value>}.
     */
    private static String printable(Object value) {
        // Every null prints as <no value> in this stub. Go's text/template prints that only for a
        // missing value, such as an absent map key, and prints <nil> for a nil that is present.
        return value == null ? "<no value>" : goString(value);
    }

    /**
     * Go's %v.
     */
    static String goString(Object value) {
        if (value == null) {
            return "<nil>";
        } else if (value instanceof String s) {
            return s;
        } else if (value instanceof Double || value instanceof Float) {
            return Format.formatFloat(((Number) value).doubleValue(), -1);
        } else if (value instanceof BigDecimal b) {
            return b.stripTrailingZeros().toPlainString();
        } else if (value instanceof Map<?, ?> map) {
            StringJoiner j = new StringJoiner(" ", "map[", "]");
            for (Object key : sortedKeys(map)) {
                j.add(goString(key) + ":" + goString(map.get(key)));
            }
            return j.toString();
        } else if (value instanceof Iterable<?> it) {
            StringJoiner j = new StringJoiner(" ", "[", "]");
            for (Object o : it) {
                j.add(goString(o));
            }
            return j.toString();
        } else if (value.getClass().isArray()) {
            StringJoiner j = new StringJoiner(" ", "[", "]");
            for (int i = 0; i < Array.getLength(value); i++) {
                j.add(goString(Array.get(value, i)));
            }
            return j.toString();
        }
        return value.toString();
    }

    static String typeName(Object value) {
        if (value == null) {
            return "<nil>";
        } else if (value instanceof String) {
            return "string";
        } else if (value instanceof Boolean) {
            return "bool";
        } else if (value instanceof Double || value instanceof BigDecimal) {
            return "float64";
        } else if (value instanceof Float) {
            return "float32";
        } else if (value instanceof Number) {
            return "int";
        } else if (value instanceof Map) {
            return "map[string]interface {}";
        } else if (value instanceof Iterable || value.getClass().isArray()) {
            return "[]interface {}";
        }
        return value.getClass().getSimpleName();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> sortedKeys(Map<?, ?> map) {
        List<Object> keys = new ArrayList<>(map.keySet());
        try {
            keys.sort((a, b) -> a instanceof Number x && b instanceof Number y ? compareNumbers(x, y)
                    : ((Comparable) a).compareTo(b));
        } catch (ClassCastException | NullPointerException e) {
            keys.sort(Comparator.comparing(Executor::goString));
        }
        return keys;
    }
}
