/*
 * Evaluates filters in memory against one record through a property resolver, unlike the
 * platform's filter, which its ORM turns into a database query. Each filter holds one node, a
 * condition or a parsed expression, and the filters added with and are nested and must all match.
 * Expressions accept only conditions joined by and, with quoted or ? values and the operators =,
 * !=, >=, <= and in; anything else throws IllegalArgumentException.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.orm.store.Values;

/**
 * Stand-in for the hosting platform's query filter. A filter is a condition
 * ({@code new QFilter(property, cp, value)}) or a parsed expression ({@code QFilter.of("a=? and
 * b in ('1','2')", params)}: conditions joined by "and", values quoted or "?"); {@code and}
 * appends further filters to this one. Operators: = != >= <= in.
 * Evaluated by the stand-in store against records (see {@link #test(Function)}).
 */
public class QFilter {

    /** Node of a filter expression. */
    private interface Node {
        boolean test(Function<String, Object> resolver);
    }

    private final Node node;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.node = new Cond(property, cp, value);
    }

    private QFilter(Node node) {
        this.node = node;
    }

    /** Parses a filter expression; "?" takes the next parameter. An empty expression matches all. */
    public static QFilter of(String expression, Object... params) {
        String expr = expression == null ? "" : expression.trim();
        if (expr.isEmpty()) {
            return new QFilter(r -> true);
        }
        return new QFilter(new Parser(expr, params == null ? new Object[0] : params).parse());
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a record matches; the resolver gives the value of a (dotted) property. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = node.test(resolver);
        for (QFilter f : nests) {
            result = result && f.test(resolver);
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
            this.op = op == null ? "=" : op.trim().toLowerCase(Locale.ROOT);
            this.value = value;
        }

        @Override
        public boolean test(Function<String, Object> resolver) {
            // A collection, such as values gathered across entry rows, matches =, >=, <= or in
            // when any element matches, and matches != only when every element does; an empty
            // collection is tested as a single null.
            Object actual = resolver.apply(property);
            if (actual instanceof Collection) {
                // several values (entry rows): any match
                boolean negative = op.equals("!=");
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
                    // An array or collection value turns = into a membership test, so new
                    // QFilter("a", "=", list) behaves like in.
                    return isMulti(value) ? in(actual) : Values.eq(actual, value);
                case "!=":
                    return isMulti(value) ? !in(actual) : !Values.eq(actual, value);
                case ">=":
                    // A null actual value never satisfies >= or <=.
                    return actual != null && Values.compare(actual, value) >= 0;
                case "<=":
                    return actual != null && Values.compare(actual, value) <= 0;
                case "in":
                    return in(actual);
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
    }

    /** Parser of filter expressions. */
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
                            // Two quotes in a row inside a quoted value stand for one quote, as in
                            // 'it''s'.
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
                    if (i + 1 < n && s.charAt(i + 1) == '=') {
                        add(s.substring(i, i + 2), false);
                        i += 2;
                    } else {
                        add(String.valueOf(c), false);
                        i++;
                    }
                } else {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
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
            Node left = cond();
            while (peekWord("and")) {
                next();
                Node l = left;
                Node r = cond();
                left = res -> l.test(res) && r.test(res);
            }
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("QFilter: unexpected '" + peek() + "' in '" + source + "'");
            }
            return left;
        }

        private Node cond() {
            String prop = next();
            if (peekWord("in")) {
                next();
                List<Object> list = new ArrayList<>();
                expect("(");
                if (!")".equals(peek())) {
                    list.add(value());
                    while (",".equals(peek())) {
                        next();
                        list.add(value());
                    }
                }
                expect(")");
                return new Cond(prop, "in", list);
            }
            String op = next();
            return new Cond(prop, op, value());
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
            throw new IllegalArgumentException("QFilter: expected a quoted value or ? but got " + t + " in '" + source + "'");
        }
    }
}
