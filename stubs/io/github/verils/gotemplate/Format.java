/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): Go's
 * fmt formatting as the printf function and value printing need it (verbs v s q d f F e E g G t x X o b c T %,
 * flags, width and precision).
 */
package io.github.verils.gotemplate;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class Format {
    private Format() {
    }

    static String sprintf(String format, List<Object> args) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int n = format.length();
        for (int i = 0; i < n; i++) {
            char c = format.charAt(i);
            if (c != '%') {
                sb.append(c);
                continue;
            }
            if (++i >= n) {
                sb.append("%!(NOVERB)");
                break;
            }
            boolean minus = false, plus = false, zero = false, space = false, sharp = false;
            for (; i < n; i++) {
                char f = format.charAt(i);
                if (f == '-') {
                    minus = true;
                } else if (f == '+') {
                    plus = true;
                } else if (f == '0') {
                    zero = true;
                } else if (f == ' ') {
                    space = true;
                } else if (f == '#') {
                    sharp = true;
                } else {
                    break;
                }
            }
            int width = -1;
            if (i < n && format.charAt(i) == '*') {
                // In this stub, a * whose argument is not a number leaves the width unset and
                // still consumes the argument. Go's fmt writes %!(BADWIDTH) instead.
                width = argIndex < args.size() && args.get(argIndex) instanceof Number w ? w.intValue() : -1;
                argIndex++;
                i++;
            } else {
                int start = i;
                while (i < n && Character.isDigit(format.charAt(i))) {
                    i++;
                }
                if (i > start) {
                    width = Integer.parseInt(format.substring(start, i));
                }
            }
            int precision = -1;
            if (i < n && format.charAt(i) == '.') {
                i++;
                int start = i;
                while (i < n && Character.isDigit(format.charAt(i))) {
                    i++;
                }
                precision = i > start ? Integer.parseInt(format.substring(start, i)) : 0;
            }
            if (i >= n) {
                sb.append("%!(NOVERB)");
                break;
            }
            char verb = format.charAt(i);
            if (verb == '%') {
                sb.append('%');
                continue;
            }
            if (argIndex >= args.size()) {
                sb.append("%!").append(verb).append("(MISSING)");
                continue;
            }
            Object arg = args.get(argIndex++);
            String text = verb(verb, arg, plus, space, sharp, precision);
            boolean numeric = arg instanceof Number && "dfFeEgGxXob".indexOf(verb) >= 0;
            sb.append(pad(text, width, minus, zero && !minus && numeric));
        }
        if (argIndex < args.size()) {
            sb.append("%!(EXTRA ");
            for (int k = argIndex; k < args.size(); k++) {
                sb.append(k > argIndex ? ", " : "").append(Executor.typeName(args.get(k))).append('=')
                        .append(Executor.goString(args.get(k)));
            }
            sb.append(')');
        }
        return sb.toString();
    }

    private static String verb(char verb, Object arg, boolean plus, boolean space, boolean sharp, int precision) {
        switch (verb) {
            case 'v' -> {
                if (arg instanceof Number num && plus) {
                    return sign(Executor.goString(num), true, false);
                }
                return Executor.goString(arg);
            }
            case 's' -> {
                if (arg instanceof Number || arg instanceof Boolean) {
                    return bad(verb, arg);
                }
                String s = Executor.goString(arg);
                return precision >= 0 && precision < s.codePointCount(0, s.length())
                        ? s.substring(0, s.offsetByCodePoints(0, precision)) : s;
            }
            case 'q' -> {
                if (arg instanceof Number num && Executor.isIntegral(num)) {
                    // Only the single quote is escaped, so %q of a control character prints it raw
                    // in this stub. Go's fmt escapes it as strconv.QuoteRune does, giving '\n' for
                    // a newline.
                    return "'" + new String(Character.toChars(num.intValue())).replace("'", "\\'") + "'";
                }
                if (arg instanceof String s) {
                    return sharp && !s.contains("`") ? "`" + s + "`" : quote(s);
                }
                return bad(verb, arg);
            }
            case 't' -> {
                return arg instanceof Boolean ? arg.toString() : bad(verb, arg);
            }
            case 'T' -> {
                return Executor.typeName(arg);
            }
            case 'c' -> {
                return arg instanceof Number num && Executor.isIntegral(num)
                        ? new String(Character.toChars(num.intValue())) : bad(verb, arg);
            }
            case 'd', 'o', 'b', 'x', 'X' -> {
                BigInteger integer = integer(arg);
                if (integer == null) {
                    if ((verb == 'x' || verb == 'X') && arg instanceof String s) {
                        StringBuilder hex = new StringBuilder();
                        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
                            hex.append(String.format(verb == 'x' ? "%02x" : "%02X", b & 0xff));
                        }
                        return hex.toString();
                    }
                    return bad(verb, arg);
                }
                int radix = verb == 'd' ? 10 : verb == 'o' ? 8 : verb == 'b' ? 2 : 16;
                String digits = integer.abs().toString(radix);
                if (verb == 'X') {
                    digits = digits.toUpperCase();
                }
                if (precision >= 0 && digits.length() < precision) {
                    digits = "0".repeat(precision - digits.length()) + digits;
                }
                if (sharp) {
                    digits = (verb == 'x' ? "0x" : verb == 'X' ? "0X" : verb == 'o' ? "0" : verb == 'b' ? "0b" : "") + digits;
                }
                return integer.signum() < 0 ? "-" + digits : sign(digits, plus, space);
            }
            case 'f', 'F', 'e', 'E', 'g', 'G' -> {
                if (!(arg instanceof Number num)) {
                    return bad(verb, arg);
                }
                double d = num.doubleValue();
                String s;
                if (Double.isNaN(d)) {
                    s = "NaN";
                } else if (Double.isInfinite(d)) {
                    s = d > 0 ? "+Inf" : "-Inf";
                    return plus || d < 0 ? s : s.substring(1);
                } else if (verb == 'f' || verb == 'F') {
                    s = new BigDecimal(d).setScale(precision < 0 ? 6 : precision, java.math.RoundingMode.HALF_EVEN).toPlainString();
                } else if (verb == 'e' || verb == 'E') {
                    s = exponent(new BigDecimal(d).round(new MathContext((precision < 0 ? 6 : precision) + 1)), precision < 0 ? 6 : precision);
                    if (verb == 'E') {
                        s = s.toUpperCase();
                    }
                } else {
                    s = formatFloat(d, precision);
                    if (verb == 'G') {
                        s = s.toUpperCase();
                    }
                }
                return s.startsWith("-") ? s : sign(s, plus, space);
            }
            default -> {
                return "%!" + verb + "(" + Executor.typeName(arg) + "=" + Executor.goString(arg) + ")";
            }
        }
    }

    private static BigInteger integer(Object arg) {
        if (arg instanceof BigInteger b) {
            return b;
        }
        if (arg instanceof Number num && Executor.isIntegral(num)) {
            return BigInteger.valueOf(num.longValue());
        }
        // numbers read from JSON arrive as doubles; whole ones format as integers
        if (arg instanceof Number num && !Double.isInfinite(num.doubleValue()) && num.doubleValue() == Math.rint(num.doubleValue())) {
            // With this, %d of 3.0 prints 3 and %x of 255.0 prints ff in this stub. Go's fmt gives
            // %!d(float64=3) and a hexadecimal float for those.
            return new BigDecimal(num.doubleValue()).toBigInteger();
        }
        return null;
    }

    private static String sign(String s, boolean plus, boolean space) {
        return plus ? "+" + s : space ? " " + s : s;
    }

    private static String bad(char verb, Object arg) {
        return "%!" + verb + "(" + Executor.typeName(arg) + "=" + Executor.goString(arg) + ")";
    }

    private static String pad(String s, int width, boolean left, boolean zero) {
        int len = s.codePointCount(0, s.length());
        if (width <= len) {
            return s;
        }
        if (left) {
            return s + " ".repeat(width - len);
        }
        if (zero) {
            int signLen = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
            return s.substring(0, signLen) + "0".repeat(width - len) + s.substring(signLen);
        }
        return " ".repeat(width - len) + s;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        s.codePoints().forEach(cp -> {
            switch (cp) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\t' -> sb.append("\\t");
                case '\r' -> sb.append("\\r");
                case 7 -> sb.append("\\a");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                case 11 -> sb.append("\\v");
                default -> {
                    if (cp < ' ' || cp == 0x7f) {
                        sb.append(String.format("\\x%02x", cp));
                    } else {
                        sb.appendCodePoint(cp);
                    }
                }
            }
        });
        return sb.append('"').toString();
    }

    /**
     * Go's %g: the shortest representation (precision -1) or the given number of significant digits,
     * in exponent form when the exponent is below -4 or at least the precision (21 for the shortest form).
     */
    static String formatFloat(double d, int precision) {
        if (Double.isNaN(d)) {
            return "NaN";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "+Inf" : "-Inf";
        }
        if (d == 0) {
            return (1 / d < 0) ? "-0" : "0";
        }
        BigDecimal bd = precision < 0 ? new BigDecimal(Double.toString(d))
                : new BigDecimal(d).round(new MathContext(Math.max(precision, 1)));
        bd = bd.stripTrailingZeros();
        int exp = bd.precision() - bd.scale() - 1;
        int limit = precision < 0 ? 21 : Math.max(precision, 1);
        if (exp < -4 || exp >= limit) {
            return exponent(bd, bd.precision() - 1);
        }
        return bd.toPlainString();
    }

    /**
     * d.ddde±XX with {@code digits} digits after the point.
     */
    private static String exponent(BigDecimal bd, int digits) {
        if (bd.signum() == 0) {
            return (digits > 0 ? "0." + "0".repeat(digits) : "0") + "e+00";
        }
        BigDecimal abs = bd.abs();
        int exp = abs.precision() - abs.scale() - 1;
        String unscaled = abs.unscaledValue().toString();
        StringBuilder mantissa = new StringBuilder(unscaled.substring(0, 1));
        String rest = unscaled.substring(1);
        if (rest.length() < digits) {
            rest = rest + "0".repeat(digits - rest.length());
        } else {
            rest = rest.substring(0, digits);
        }
        if (digits > 0) {
            mantissa.append('.').append(rest);
        }
        String e = String.valueOf(Math.abs(exp));
        return (bd.signum() < 0 ? "-" : "") + mantissa + "e" + (exp < 0 ? "-" : "+") + (e.length() < 2 ? "0" + e : e);
    }
}
