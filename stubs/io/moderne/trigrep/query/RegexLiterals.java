/*
 * Stand-in for the trigrep library: finds the literal text every match of a regex must contain.
 */
package io.moderne.trigrep.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the literal runs a regular expression requires, so candidates can be narrowed
 * by trigram before the regex is run. Anything it doesn't understand (alternation at the
 * top level, inline flags, quoting) yields no requirement, which is always safe.
 */
final class RegexLiterals {
    private RegexLiterals() {
    }

    static List<String> required(String regex) {
        if (regex.contains("(?") || regex.contains("\\Q") || hasTopLevelAlternation(regex)) {
            return List.of();
        }
        List<String> runs = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        int n = regex.length();
        while (i < n) {
            char c = regex.charAt(i);
            Character lit;
            if (c == '\\') {
                if (i + 1 >= n) {
                    return List.of();
                }
                char next = regex.charAt(i + 1);
                lit = Character.isLetterOrDigit(next) ? null : next;
                i += 2;
            } else if (c == '[') {
                i = skipClass(regex, i);
                lit = null;
            } else if (c == '(') {
                i = skipGroup(regex, i);
                lit = null;
            } else if (c == '.' || c == '^' || c == '$' || c == '*' || c == '+' || c == '?' || c == '{' || c == '}' || c == ')' || c == ']') {
                lit = null;
                i++;
            } else {
                lit = c;
                i++;
            }
            // A quantifier after the atom decides whether it is required.
            boolean optional = false;
            boolean quantified = false;
            if (i < n) {
                char q = regex.charAt(i);
                if (q == '*' || q == '?') {
                    optional = true;
                    quantified = true;
                    i++;
                } else if (q == '+') {
                    quantified = true;
                    i++;
                } else if (q == '{') {
                    int close = regex.indexOf('}', i);
                    if (close > 0) {
                        String body = regex.substring(i + 1, close);
                        optional = body.startsWith("0") || body.startsWith(",");
                        quantified = true;
                        i = close + 1;
                    }
                }
                if (quantified && i < n && (regex.charAt(i) == '?' || regex.charAt(i) == '+')) {
                    i++;
                }
            }
            if (lit == null || optional) {
                flush(cur, runs);
            } else {
                cur.append(lit.charValue());
                if (quantified) {
                    flush(cur, runs);
                }
            }
        }
        flush(cur, runs);
        return runs;
    }

    private static void flush(StringBuilder cur, List<String> runs) {
        if (!cur.isEmpty()) {
            runs.add(cur.toString());
            cur.setLength(0);
        }
    }

    private static int skipClass(String s, int i) {
        int j = i + 1;
        if (j < s.length() && s.charAt(j) == '^') {
            j++;
        }
        if (j < s.length() && s.charAt(j) == ']') {
            j++;
        }
        int depth = 1;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (c == '\\') {
                j += 2;
                continue;
            }
            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                return j + 1;
            }
            j++;
        }
        return s.length();
    }

    private static int skipGroup(String s, int i) {
        int depth = 0;
        int j = i;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (c == '\\') {
                j += 2;
                continue;
            }
            if (c == '[') {
                j = skipClass(s, j);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return j + 1;
            }
            j++;
        }
        return s.length();
    }

    private static boolean hasTopLevelAlternation(String s) {
        int depth = 0;
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '\\') {
                j++;
            } else if (c == '[') {
                j = skipClass(s, j) - 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == '|' && depth <= 0) {
                return true;
            }
        }
        return false;
    }
}
