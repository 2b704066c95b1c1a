/*
 * Stand-in for the tenant API server (GraphQL over HTTP): the small GraphQL engine of the local
 * stand-in. It reads the schema text of TenantSchema and the query documents the program sends
 * (operations, variables, aliases, arguments, inline fragments, fragment spreads, __typename and
 * introspection), and executes them against resolvers. Not a complete GraphQL implementation.
 */
package io.moderne.stub.tenant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses schema text and query documents into records, then runs one operation against a Resolver,
 * keeping field order. It covers less than the GraphQL specification asks of a server: schema text
 * may only hold type, interface, input, enum and scalar definitions, so union, schema and
 * directive definitions are rejected; subscriptions are not parsed; and no validation pass runs
 * before execution. Text goes through lex and Cursor, and execute builds an Execution that
 * collects selections, resolves each field and completes its value by the declared type.
 */
final class Graphql {
    private Graphql() {
    }

    /**
     * A failure the client sees as one entry of the "errors" list.
     */
    static final class GraphqlException extends RuntimeException {
        GraphqlException(String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------ lexer

    private enum Kind {PUNCT, NAME, INT, FLOAT, STRING, EOF}

    private record Token(Kind kind, String text, int pos) {
    }

    private static List<Token> lex(String src) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '#') {
                while (i < n && src.charAt(i) != '\n' && src.charAt(i) != '\r') {
                    i++;
                }
            } else if (Character.isWhitespace(c) || c == ',' || c == '\uFEFF') {
                i++;
            } else if (src.startsWith("...", i)) {
                tokens.add(new Token(Kind.PUNCT, "...", i));
                i += 3;
            } else if ("{}()[]:=!$@|&".indexOf(c) >= 0) {
                tokens.add(new Token(Kind.PUNCT, String.valueOf(c), i));
                i++;
            } else if (c == '_' || Character.isLetter(c)) {
                int start = i;
                while (i < n && (src.charAt(i) == '_' || Character.isLetterOrDigit(src.charAt(i)))) {
                    i++;
                }
                tokens.add(new Token(Kind.NAME, src.substring(start, i), start));
            } else if (c == '-' || Character.isDigit(c)) {
                int start = i++;
                boolean isFloat = false;
                while (i < n && (Character.isDigit(src.charAt(i)) || ".eE+-".indexOf(src.charAt(i)) >= 0)) {
                    isFloat |= ".eE".indexOf(src.charAt(i)) >= 0;
                    i++;
                }
                tokens.add(new Token(isFloat ? Kind.FLOAT : Kind.INT, src.substring(start, i), start));
            } else if (c == '"') {
                int start = i;
                StringBuilder sb = new StringBuilder();
                if (src.startsWith("\"\"\"", i)) {
                    int end = src.indexOf("\"\"\"", i + 3);
                    if (end < 0) {
                        throw new GraphqlException("Syntax Error: Unterminated string at " + start + ".");
                    }
                    // Block strings only lose their outer whitespace here. The specification also
                    // removes the common indentation of their lines and reads a backslash before
                    // three quotes as an escaped quote triple, which this lexer does not.
                    tokens.add(new Token(Kind.STRING, src.substring(i + 3, end).strip(), start));
                    i = end + 3;
                    continue;
                }
                i++;
                while (true) {
                    if (i >= n) {
                        throw new GraphqlException("Syntax Error: Unterminated string at " + start + ".");
                    }
                    char d = src.charAt(i++);
                    if (d == '"') {
                        break;
                    }
                    if (d == '\\' && i < n) {
                        char e = src.charAt(i++);
                        switch (e) {
                            case 'n' -> sb.append('\n');
                            case 't' -> sb.append('\t');
                            case 'r' -> sb.append('\r');
                            case 'b' -> sb.append('\b');
                            case 'f' -> sb.append('\f');
                            case 'u' -> {
                                sb.append((char) Integer.parseInt(src.substring(i, Math.min(n, i + 4)), 16));
                                i += 4;
                            }
                            default -> sb.append(e);
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(new Token(Kind.STRING, sb.toString(), start));
            } else {
                throw new GraphqlException("Syntax Error: Unexpected character \"" + c + "\" at " + i + ".");
            }
        }
        tokens.add(new Token(Kind.EOF, "<EOF>", n));
        return tokens;
    }

    private static final class Cursor {
        private final List<Token> tokens;
        private int at;

        Cursor(String src) {
            this.tokens = lex(src);
        }

        Token peek() {
            return tokens.get(at);
        }

        boolean is(String punctOrKeyword) {
            Token t = peek();
            return (t.kind == Kind.PUNCT || t.kind == Kind.NAME) && t.text.equals(punctOrKeyword);
        }

        boolean skip(String punctOrKeyword) {
            if (is(punctOrKeyword)) {
                at++;
                return true;
            }
            return false;
        }

        void expect(String punct) {
            if (!skip(punct)) {
                throw unexpected();
            }
        }

        String name() {
            Token t = peek();
            if (t.kind != Kind.NAME) {
                throw unexpected();
            }
            at++;
            return t.text;
        }

        GraphqlException unexpected() {
            Token t = peek();
            return new GraphqlException("Syntax Error: Unexpected " + t.text + " at " + t.pos + ".");
        }
    }

    // ------------------------------------------------------------------ type references and schema

    /**
     * A type as written: a named type, or a LIST / NON_NULL wrapper around another reference.
     */
    record TypeRef(String kind, String name, TypeRef ofType) {
        static TypeRef named(String name) {
            return new TypeRef("NAMED", name, null);
        }

        String namedType() {
            return ofType == null ? name : ofType.namedType();
        }
    }

    private static TypeRef parseType(Cursor c) {
        TypeRef t;
        if (c.skip("[")) {
            TypeRef inner = parseType(c);
            c.expect("]");
            t = new TypeRef("LIST", null, inner);
        } else {
            t = TypeRef.named(c.name());
        }
        if (c.skip("!")) {
            t = new TypeRef("NON_NULL", null, t);
        }
        return t;
    }

    record InputValue(String name, TypeRef type) {
    }

    record FieldDef(String name, Map<String, InputValue> args, TypeRef type) {
    }

    record TypeDef(String kind, String name, List<String> interfaces, Map<String, FieldDef> fields,
                   Map<String, InputValue> inputFields, List<String> enumValues) {
    }

    /**
     * Scalars and introspection types every schema has; __IntrospectionQuery holds the root fields
     * __schema and __type, which the executor accepts on Query.
     */
    private static final String BUILT_IN = """

            scalar String
            scalar Int
            scalar Float
            scalar Boolean
            scalar ID
            type __IntrospectionQuery { __schema: __Schema! __type(name: String!): __Type }
            type __Schema {
              types: [__Type!]! queryType: __Type! mutationType: __Type subscriptionType: __Type directives: [__Directive!]!
            }
            type __Type {
              kind: __TypeKind! name: String description: String fields(includeDeprecated: Boolean): [__Field!]
              interfaces: [__Type!] possibleTypes: [__Type!] enumValues(includeDeprecated: Boolean): [__EnumValue!]
              inputFields: [__InputValue!] ofType: __Type
            }
            type __Field {
              name: String! description: String args: [__InputValue!]! type: __Type! isDeprecated: Boolean! deprecationReason: String
            }
            type __InputValue { name: String! description: String type: __Type! defaultValue: String }
            type __EnumValue { name: String! description: String isDeprecated: Boolean! deprecationReason: String }
            type __Directive { name: String! }
            enum __TypeKind { SCALAR OBJECT INTERFACE UNION ENUM INPUT_OBJECT LIST NON_NULL }
            """;

    /**
     * The type system read from schema text (type, interface, input, enum and scalar definitions).
     */
    static final class Schema {
        final Map<String, TypeDef> types = new LinkedHashMap<>();

        static Schema parse(String sdl) {
            Schema schema = new Schema();
            Cursor c = new Cursor(sdl + BUILT_IN);
            while (c.peek().kind != Kind.EOF) {
                String keyword = c.name();
                String name = c.name();
                String kind = switch (keyword) {
                    case "type" -> "OBJECT";
                    case "interface" -> "INTERFACE";
                    case "input" -> "INPUT_OBJECT";
                    case "enum" -> "ENUM";
                    case "scalar" -> "SCALAR";
                    default -> throw new IllegalArgumentException("Unknown definition " + keyword);
                };
                List<String> interfaces = new ArrayList<>();
                if (c.skip("implements")) {
                    do {
                        interfaces.add(c.name());
                    } while (c.skip("&"));
                }
                Map<String, FieldDef> fields = new LinkedHashMap<>();
                Map<String, InputValue> inputFields = new LinkedHashMap<>();
                List<String> enumValues = new ArrayList<>();
                if (c.skip("{")) {
                    while (!c.skip("}")) {
                        String member = c.name();
                        if (kind.equals("ENUM")) {
                            enumValues.add(member);
                            continue;
                        }
                        Map<String, InputValue> args = new LinkedHashMap<>();
                        if (c.skip("(")) {
                            while (!c.skip(")")) {
                                String arg = c.name();
                                c.expect(":");
                                args.put(arg, new InputValue(arg, parseType(c)));
                            }
                        }
                        c.expect(":");
                        TypeRef type = parseType(c);
                        if (kind.equals("INPUT_OBJECT")) {
                            inputFields.put(member, new InputValue(member, type));
                        } else {
                            fields.put(member, new FieldDef(member, args, type));
                        }
                    }
                }
                schema.types.put(name, new TypeDef(kind, name, interfaces, fields, inputFields, enumValues));
            }
            return schema;
        }

        TypeDef type(String name) {
            TypeDef t = types.get(name);
            if (t == null) {
                throw new GraphqlException("Unknown type \"" + name + "\".");
            }
            return t;
        }

        boolean isAbstract(String name) {
            return type(name).kind.equals("INTERFACE");
        }

        List<TypeDef> implementations(String interfaceName) {
            return types.values().stream().filter(t -> t.interfaces.contains(interfaceName)).toList();
        }
    }

    // ------------------------------------------------------------------ query documents

    record Variable(String name) {
    }

    record EnumValue(String name) {
    }

    sealed interface Selection permits Field, InlineFragment, FragmentSpread {
    }

    record Field(String alias, String name, Map<String, Object> args, List<Selection> selections) implements Selection {
        String responseKey() {
            return alias != null ? alias : name;
        }
    }

    record InlineFragment(String typeCondition, List<Selection> selections) implements Selection {
    }

    record FragmentSpread(String name) implements Selection {
    }

    record Operation(String kind, Map<String, Object> variableDefaults, List<Selection> selections) {
    }

    record Document(List<Operation> operations, Map<String, InlineFragment> fragments) {
    }

    static Document parseDocument(String query) {
        Cursor c = new Cursor(query);
        List<Operation> operations = new ArrayList<>();
        Map<String, InlineFragment> fragments = new LinkedHashMap<>();
        while (c.peek().kind != Kind.EOF) {
            if (c.is("{")) {
                operations.add(new Operation("query", Map.of(), parseSelections(c)));
            } else if (c.skip("fragment")) {
                String name = c.name();
                if (!c.skip("on")) {
                    throw c.unexpected();
                }
                fragments.put(name, new InlineFragment(c.name(), parseSelections(c)));
            } else if (c.is("query") || c.is("mutation")) {
                String kind = c.name();
                if (c.peek().kind == Kind.NAME) {
                    c.name();
                }
                Map<String, Object> defaults = new LinkedHashMap<>();
                if (c.skip("(")) {
                    while (!c.skip(")")) {
                        c.expect("$");
                        String var = c.name();
                        c.expect(":");
                        // The declared variable type is parsed and then dropped, so supplied
                        // values are neither checked nor coerced against it as the specification
                        // requires. A variable declared without a default gets a null entry
                        // instead of being absent.
                        parseType(c);
                        defaults.put(var, c.skip("=") ? parseValue(c, true) : null);
                    }
                }
                operations.add(new Operation(kind, defaults, parseSelections(c)));
            } else {
                throw c.unexpected();
            }
        }
        if (operations.isEmpty()) {
            throw new GraphqlException("Must provide an operation.");
        }
        return new Document(operations, fragments);
    }

    private static List<Selection> parseSelections(Cursor c) {
        c.expect("{");
        List<Selection> selections = new ArrayList<>();
        while (!c.skip("}")) {
            if (c.skip("...")) {
                if (c.skip("on")) {
                    selections.add(new InlineFragment(c.name(), parseSelections(c)));
                } else if (c.is("{")) {
                    selections.add(new InlineFragment(null, parseSelections(c)));
                } else {
                    selections.add(new FragmentSpread(c.name()));
                }
                continue;
            }
            String alias = null;
            String name = c.name();
            if (c.skip(":")) {
                alias = name;
                name = c.name();
            }
            Map<String, Object> args = new LinkedHashMap<>();
            if (c.skip("(")) {
                while (!c.skip(")")) {
                    String arg = c.name();
                    c.expect(":");
                    args.put(arg, parseValue(c, false));
                }
            }
            if (c.is("@")) {
                throw new GraphqlException("Directives are not supported by this server.");
            }
            List<Selection> sub = c.is("{") ? parseSelections(c) : List.of();
            selections.add(new Field(alias, name, args, sub));
        }
        return selections;
    }

    private static Object parseValue(Cursor c, boolean constant) {
        Token t = c.peek();
        if (!constant && c.skip("$")) {
            return new Variable(c.name());
        }
        if (c.skip("[")) {
            List<Object> list = new ArrayList<>();
            while (!c.skip("]")) {
                list.add(parseValue(c, constant));
            }
            return list;
        }
        if (c.skip("{")) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (!c.skip("}")) {
                String key = c.name();
                c.expect(":");
                map.put(key, parseValue(c, constant));
            }
            return map;
        }
        c.at++;
        return switch (t.kind) {
            case INT -> Long.parseLong(t.text);
            case FLOAT -> Double.parseDouble(t.text);
            case STRING -> t.text;
            case NAME -> switch (t.text) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                case "null" -> null;
                default -> new EnumValue(t.text);
            };
            default -> {
                c.at--;
                throw c.unexpected();
            }
        };
    }

    // ------------------------------------------------------------------ execution

    /**
     * Answers one field of an object; the schema has already checked that the field exists.
     */
    interface Resolver {
        Object resolve(String typeName, Object source, String field, Map<String, Object> args);

        /**
         * The concrete object type of a value of an interface type.
         */
        String concreteType(String abstractType, Object value);
    }

    /**
     * Runs the (first) operation of a query document and gives the response body: "data" and,
     * when any field failed, "errors".
     */
    static Map<String, Object> execute(Schema schema, Resolver resolver, String query, Map<String, Object> variables) {
        Map<String, Object> body = new LinkedHashMap<>();
        List<Map<String, Object>> errors = new ArrayList<>();
        try {
            Document document = parseDocument(query);
            // Only the first operation runs. The specification instead chooses among several
            // operations by an operation name, and this engine takes no name.
            Operation operation = document.operations().getFirst();
            Map<String, Object> vars = new LinkedHashMap<>(operation.variableDefaults());
            if (variables != null) {
                vars.putAll(variables);
            }
            String rootType = operation.kind().equals("mutation") ? "Mutation" : "Query";
            Execution execution = new Execution(schema, resolver, vars, document.fragments(), errors);
            body.put("data", execution.selectSet(rootType, null, operation.selections(), new ArrayList<>()));
        } catch (GraphqlException e) {
            errors.add(error(e.getMessage(), null));
        }
        if (!errors.isEmpty()) {
            body.put("errors", errors);
        }
        return body;
    }

    /**
     * Error entries carry only a message and, for field errors, a path. The specification also
     * asks for locations where an error points at the document, and none are given here.
     */
    private static Map<String, Object> error(String message, List<Object> path) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        if (path != null) {
            error.put("path", path);
        }
        return error;
    }

    private record Execution(Schema schema, Resolver resolver, Map<String, Object> variables,
                             Map<String, InlineFragment> fragments, List<Map<String, Object>> errors) {

        Map<String, Object> selectSet(String typeName, Object source, List<Selection> selections, List<Object> path) {
            Map<String, List<Field>> fields = new LinkedHashMap<>();
            collect(typeName, selections, fields);
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<String, List<Field>> entry : fields.entrySet()) {
                // Fields merged under one response key take the first field's name and arguments
                // and only pool their subselections. The specification's validation that such
                // fields name the same field with the same arguments does not happen here.
                Field field = entry.getValue().getFirst();
                List<Selection> sub = new ArrayList<>();
                entry.getValue().forEach(f -> sub.addAll(f.selections()));
                List<Object> fieldPath = new ArrayList<>(path);
                fieldPath.add(entry.getKey());
                result.put(entry.getKey(), field(typeName, source, field, sub, fieldPath));
            }
            return result;
        }

        private void collect(String typeName, List<Selection> selections, Map<String, List<Field>> into) {
            for (Selection selection : selections) {
                if (selection instanceof Field f) {
                    into.computeIfAbsent(f.responseKey(), k -> new ArrayList<>()).add(f);
                } else if (selection instanceof InlineFragment fragment) {
                    if (applies(fragment.typeCondition(), typeName)) {
                        collect(typeName, fragment.selections(), into);
                    }
                } else if (selection instanceof FragmentSpread spread) {
                    InlineFragment fragment = fragments.get(spread.name());
                    if (fragment == null) {
                        throw new GraphqlException("Unknown fragment \"" + spread.name() + "\".");
                    }
                    if (applies(fragment.typeCondition(), typeName)) {
                        collect(typeName, fragment.selections(), into);
                    }
                }
            }
        }

        private boolean applies(String typeCondition, String typeName) {
            if (typeCondition == null || typeCondition.equals(typeName)) {
                return true;
            }
            schema.type(typeCondition);
            return schema.type(typeName).interfaces().contains(typeCondition);
        }

        private Object field(String typeName, Object source, Field field, List<Selection> sub, List<Object> path) {
            if (field.name().equals("__typename")) {
                return typeName;
            }
            FieldDef def = schema.type(typeName).fields().get(field.name());
            if (def == null && typeName.equals("Query")) {
                def = schema.type("__IntrospectionQuery").fields().get(field.name());
            }
            if (def == null) {
                // Unknown fields and unknown arguments become field errors with a null value, and
                // the rest of the operation still executes. The specification rejects such a
                // document during validation, before any data is produced.
                errors.add(error("Cannot query field \"" + field.name() + "\" on type \"" + typeName + "\".", path));
                return null;
            }
            Map<String, Object> args = new LinkedHashMap<>();
            for (Map.Entry<String, Object> arg : field.args().entrySet()) {
                if (!def.args().containsKey(arg.getKey())) {
                    errors.add(error("Unknown argument \"" + arg.getKey() + "\" on field \"" + typeName + "." + field.name() + "\".", path));
                    return null;
                }
                args.put(arg.getKey(), value(arg.getValue()));
            }
            try {
                Object value = typeName.startsWith("__") || field.name().startsWith("__")
                        ? introspect(typeName, source, field.name(), args)
                        : resolver.resolve(typeName, source, field.name(), args);
                return complete(def.type(), value, sub, path);
            } catch (GraphqlException e) {
                errors.add(error(e.getMessage(), path));
                return null;
            }
        }

        /**
         * Answers __schema, __type and the fields of the introspection types from the schema.
         */
        private Object introspect(String typeName, Object source, String field, Map<String, Object> args) {
            // Introspection here is partial: descriptions, deprecation reasons and defaultValue
            // come back null, isDeprecated is always false and directives is an empty list. The
            // specification reports what the schema declares for each of these.
            switch (typeName + "." + field) {
                case "Query.__schema":
                    return schema;
                case "Query.__type":
                    return schema.types.containsKey((String) args.get("name")) ? TypeRef.named((String) args.get("name")) : null;
                case "__Schema.types":
                    return schema.types.keySet().stream().filter(n -> !n.equals("__IntrospectionQuery")).map(TypeRef::named).toList();
                case "__Schema.queryType":
                    return TypeRef.named("Query");
                case "__Schema.mutationType":
                    return schema.types.containsKey("Mutation") ? TypeRef.named("Mutation") : null;
                case "__Schema.subscriptionType", "__Schema.directives":
                    return field.equals("directives") ? List.of() : null;
                case "__Field.name", "__InputValue.name":
                    return source instanceof FieldDef f ? f.name() : ((InputValue) source).name();
                case "__Field.type", "__InputValue.type":
                    return source instanceof FieldDef f ? f.type() : ((InputValue) source).type();
                case "__Field.args":
                    return List.copyOf(((FieldDef) source).args().values());
                case "__Field.isDeprecated", "__EnumValue.isDeprecated":
                    return false;
                case "__EnumValue.name":
                    return source;
                default:
                    break;
            }
            if (!typeName.equals("__Type")) {
                return null;
            }
            TypeRef ref = (TypeRef) source;
            TypeDef def = ref.kind().equals("NAMED") ? schema.type(ref.name()) : null;
            String kind = def == null ? ref.kind() : def.kind();
            return switch (field) {
                case "kind" -> kind;
                case "name" -> ref.name();
                case "ofType" -> ref.ofType();
                case "fields" -> kind.equals("OBJECT") || kind.equals("INTERFACE") ? List.copyOf(def.fields().values()) : null;
                case "inputFields" -> kind.equals("INPUT_OBJECT") ? List.copyOf(def.inputFields().values()) : null;
                case "interfaces" -> kind.equals("OBJECT") ? def.interfaces().stream().map(TypeRef::named).toList() : null;
                case "possibleTypes" -> kind.equals("INTERFACE")
                        ? schema.implementations(def.name()).stream().map(t -> TypeRef.named(t.name())).toList() : null;
                case "enumValues" -> kind.equals("ENUM") ? def.enumValues() : null;
                default -> null;
            };
        }

        private Object value(Object literal) {
            if (literal instanceof Variable v) {
                return variables.get(v.name());
            } else if (literal instanceof EnumValue e) {
                return e.name();
            } else if (literal instanceof List<?> list) {
                return list.stream().map(this::value).toList();
            } else if (literal instanceof Map<?, ?> map) {
                Map<String, Object> out = new LinkedHashMap<>();
                map.forEach((k, v) -> out.put((String) k, value(v)));
                return out;
            }
            return literal;
        }

        private Object complete(TypeRef type, Object value, List<Selection> sub, List<Object> path) {
            // A null result is returned as null even under a NON_NULL type. The specification
            // would record an error and null out the nearest nullable parent instead.
            if (value == null) {
                return null;
            }
            switch (type.kind()) {
                case "NON_NULL":
                    return complete(type.ofType(), value, sub, path);
                case "LIST":
                    List<Object> out = new ArrayList<>();
                    int i = 0;
                    for (Object item : (Iterable<?>) value) {
                        List<Object> itemPath = new ArrayList<>(path);
                        itemPath.add(i++);
                        out.add(complete(type.ofType(), item, sub, itemPath));
                    }
                    return out;
                default:
                    TypeDef def = schema.type(type.name());
                    if (def.kind().equals("SCALAR") || def.kind().equals("ENUM")) {
                        // Scalar and enum values pass through unconverted, except that a Java enum
                        // gives its constant name. The specification defines result coercion here,
                        // such as limiting Int to 32 bits.
                        return value instanceof Enum<?> e ? e.name() : value;
                    }
                    if (sub.isEmpty()) {
                        throw new GraphqlException("Field of type \"" + type.name() + "\" must have a selection of subfields.");
                    }
                    String concrete = schema.isAbstract(def.name()) ? resolver.concreteType(def.name(), value) : def.name();
                    return selectSet(concrete, value, sub, path);
            }
        }
    }
}
