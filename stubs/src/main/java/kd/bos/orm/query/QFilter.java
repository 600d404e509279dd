package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.store.Values;

/**
 * Stand-in for the hosting platform's query filter. A filter is a condition
 * ({@code new QFilter(property, cp, value)}) or a parsed expression ({@code QFilter.of("a=? and
 * b in ('1','2')", params)}); {@code and} appends further filters to this one (left to
 * right). Operators: = == != <> > >= < <= in, not in, like, not like, is null, is not null.
 * Evaluated by the stand-in store against records (see {@link #test(Function)}).
 */
public class QFilter {

    /** Node of a filter expression. */
    private interface Node {
        boolean test(Function<String, Object> resolver);
    }

    private final Node node;
    private final String text;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.node = new Cond(property, cp, value);
        this.text = property + " " + cp + " " + show(value);
    }

    private QFilter(Node node, String text) {
        this.node = node;
        this.text = text;
    }

    /** Parses a filter expression; "?" takes the next parameter. An empty expression matches all. */
    public static QFilter of(String expression, Object... params) {
        String expr = expression == null ? "" : expression.trim();
        if (expr.isEmpty()) {
            return new QFilter(r -> true, "1=1");
        }
        Parser p = new Parser(expr, params == null ? new Object[0] : params);
        Node n = p.parse();
        return new QFilter(n, expr + (params == null || params.length == 0 ? "" : " " + show(params)));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record matches; the resolver gives the value of a (dotted) property. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = node.test(resolver);
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && f.test(resolver);
            } else {
                result = result || f.test(resolver);
            }
        }
        return result;
    }

    /** Whether a record matches all filters (null entries ignored). */
    public static boolean testAll(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(text);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v != null && v.getClass().isArray()) {
            return toList(v).toString();
        }
        return String.valueOf(v);
    }

    static List<Object> toList(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static boolean isMulti(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }

    /** A comparison of one property with a value. */
    private static final class Cond implements Node {
        private final String property;
        private final String op;
        private final Object value;

        Cond(String property, String op, Object value) {
            this.property = property == null ? "" : property.trim();
            this.op = op == null ? "=" : op.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            this.value = value;
        }

        @Override
        public boolean test(Function<String, Object> resolver) {
            Object actual = resolver.apply(property);
            if (actual instanceof Collection) {
                // several values (entry rows): any match
                boolean negative = op.equals("!=") || op.equals("<>") || op.startsWith("not ")
                        || op.equals("is null");
                Collection<?> all = (Collection<?>) actual;
                if (all.isEmpty()) {
                    return one(null);
                }
                for (Object a : all) {
                    boolean r = one(a);
                    if (negative && !r) {
                        return false;
                    }
                    if (!negative && r) {
                        return true;
                    }
                }
                return negative;
            }
            return one(actual);
        }

        private boolean one(Object actual) {
            switch (op) {
                case "=":
                case "==":
                    return isMulti(value) ? in(actual) : Values.eq(actual, value);
                case "!=":
                case "<>":
                    return isMulti(value) ? !in(actual) : !Values.eq(actual, value);
                case ">":
                    return actual != null && Values.compare(actual, value) > 0;
                case ">=":
                    return actual != null && Values.compare(actual, value) >= 0;
                case "<":
                    return actual != null && Values.compare(actual, value) < 0;
                case "<=":
                    return actual != null && Values.compare(actual, value) <= 0;
                case "in":
                    return in(actual);
                case "not in":
                    return !in(actual);
                case "like":
                    return like(actual);
                case "not like":
                    return !like(actual);
                case "is null":
                    return actual == null || "".equals(actual);
                case "is not null":
                    return !(actual == null || "".equals(actual));
                default:
                    throw new IllegalArgumentException("QFilter: unsupported operator " + op);
            }
        }

        private boolean in(Object actual) {
            for (Object v : toList(value)) {
                if (Values.eq(actual, v)) {
                    return true;
                }
            }
            return false;
        }

        private boolean like(Object actual) {
            if (actual == null || value == null) {
                return false;
            }
            String pattern = String.valueOf(value);
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '%') {
                    re.append(".*");
                } else if (c == '_') {
                    re.append('.');
                } else {
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toStr(actual)).matches();
        }
    }

    /** Recursive-descent parser of filter expressions. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final List<Boolean> quoted = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;
        private final String source;

        Parser(String expr, Object[] params) {
            this.source = expr;
            this.params = params;
            lex(expr);
        }

        private void lex(String s) {
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (i < n) {
                        char d = s.charAt(i);
                        if (d == '\'') {
                            if (i + 1 < n && s.charAt(i + 1) == '\'') {
                                sb.append('\'');
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        i++;
                    }
                    i++;
                    add(sb.toString(), true);
                } else if (c == '(' || c == ')' || c == ',' || c == '?') {
                    add(String.valueOf(c), false);
                    i++;
                } else if (c == '!' || c == '<' || c == '>' || c == '=') {
                    if (i + 1 < n && (s.charAt(i + 1) == '=' || (c == '<' && s.charAt(i + 1) == '>'))) {
                        add(s.substring(i, i + 2), false);
                        i += 2;
                    } else {
                        add(String.valueOf(c), false);
                        i++;
                    }
                } else {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                            || s.charAt(j) == '.' || s.charAt(j) == '-' && j == i)) {
                        j++;
                    }
                    if (j == i) {
                        throw new IllegalArgumentException("QFilter: cannot parse '" + s + "' at " + i);
                    }
                    add(s.substring(i, j), false);
                    i = j;
                }
            }
        }

        private void add(String t, boolean q) {
            tokens.add(t);
            quoted.add(q);
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekWord(String w) {
            String t = peek();
            return t != null && !quoted.get(pos) && t.equalsIgnoreCase(w);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("QFilter: unexpected end of '" + source + "'");
            }
            return tokens.get(pos++);
        }

        private void expect(String t) {
            String got = next();
            if (!t.equalsIgnoreCase(got)) {
                throw new IllegalArgumentException("QFilter: expected " + t + " but got " + got + " in '" + source + "'");
            }
        }

        Node parse() {
            Node n = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("QFilter: unexpected '" + peek() + "' in '" + source + "'");
            }
            return n;
        }

        private Node or() {
            Node left = and();
            while (peekWord("or")) {
                next();
                Node l = left;
                Node r = and();
                left = res -> l.test(res) || r.test(res);
            }
            return left;
        }

        private Node and() {
            Node left = unary();
            while (peekWord("and")) {
                next();
                Node l = left;
                Node r = unary();
                left = res -> l.test(res) && r.test(res);
            }
            return left;
        }

        private Node unary() {
            if (peekWord("not")) {
                next();
                Node inner = unary();
                return res -> !inner.test(res);
            }
            if ("(".equals(peek()) && !quoted.get(pos)) {
                next();
                Node inner = or();
                expect(")");
                return inner;
            }
            return cond();
        }

        private Node cond() {
            String prop = next();
            if (peekWord("is")) {
                next();
                boolean not = false;
                if (peekWord("not")) {
                    next();
                    not = true;
                }
                expect("null");
                return new Cond(prop, not ? "is not null" : "is null", null);
            }
            boolean not = false;
            if (peekWord("not")) {
                next();
                not = true;
            }
            if (peekWord("in")) {
                next();
                List<Object> list = new ArrayList<>();
                if ("(".equals(peek())) {
                    next();
                    if (!")".equals(peek())) {
                        list.addAll(valueList());
                        while (",".equals(peek())) {
                            next();
                            list.addAll(valueList());
                        }
                    }
                    expect(")");
                } else {
                    list.addAll(valueList());
                }
                return new Cond(prop, not ? "not in" : "in", list);
            }
            if (peekWord("like")) {
                next();
                return new Cond(prop, not ? "not like" : "like", value());
            }
            if (not) {
                throw new IllegalArgumentException("QFilter: expected in/like after not in '" + source + "'");
            }
            String op = next();
            return new Cond(prop, op, value());
        }

        private List<Object> valueList() {
            boolean isParam = "?".equals(peek()) && !quoted.get(pos);
            Object v = value();
            if (isParam && isMulti(v)) {
                return toList(v);
            }
            return Collections.singletonList(v);
        }

        private Object value() {
            boolean q = pos < quoted.size() && quoted.get(pos);
            String t = next();
            if (q) {
                return t;
            }
            if ("?".equals(t)) {
                if (param >= params.length) {
                    throw new IllegalArgumentException("QFilter: too few parameters for '" + source + "'");
                }
                return params[param++];
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            try {
                return new java.math.BigDecimal(t);
            } catch (NumberFormatException e) {
                return t;
            }
        }
    }
}
