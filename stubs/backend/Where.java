package backend;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The strWhere dialect the app builds, read by hand and evaluated over one record (it never becomes SQL):
 * #text# strings (## is empty), numbers, columns named in any case (a missing one is null), and / or,
 * parentheses, = &lt;&gt; &lt; &gt; &lt;= &gt;=, like with % and _, ISNULL(col, value) and column arithmetic
 * with + and -. As in SQL a comparison with null is false. A number meets a string or a date
 * ("yyyy-MM-dd HH:mm:ss") as a number (dates in milliseconds); two strings compare as text, ignoring case.
 */
public final class Where {

    private interface Expr {
        Object eval(Map<String, Object> row);
    }

    /** A parsed piece; cond tells a true/false condition from a value. */
    private static final class Node {
        final Expr expr;
        final boolean cond;

        Node(Expr expr, boolean cond) {
            this.expr = expr;
            this.cond = cond;
        }
    }

    private final List<String> tokens = new ArrayList<>();
    private int next;
    private final Expr root;

    /** @throws IllegalArgumentException for a filter it can't read */
    public static Where parse(String text) {
        return new Where(text == null ? "" : text);
    }

    private Where(String text) {
        tokenize(text);
        if (tokens.isEmpty()) {
            root = row -> true;
            return;
        }
        Node n = or();
        if (next < tokens.size()) throw bad("多余的 " + tokens.get(next));
        root = condition(n).expr;
    }

    public boolean test(Map<String, Object> row) {
        return (Boolean) root.eval(row);
    }

    /** The value of a column, its name in any case; null when the record has none. */
    static Object column(Map<String, Object> row, String name) {
        Object v = row.get(name);
        if (v != null) return v;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /** Sort order: null first, then as {@link #compare}. */
    static int order(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return compare(a, b);
    }

    private static int compare(Object a, Object b) {
        if (!(a instanceof String && b instanceof String)) {
            Double x = number(a), y = number(b);
            if (x != null && y != null) return Double.compare(x, y);
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    private static Double number(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        String s = v.toString().trim();
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?"))
                return (double) new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s).getTime();
            return new BigDecimal(s).doubleValue();
        } catch (ParseException | NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
        if (v instanceof Double || v instanceof Float || v instanceof BigDecimal)
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        return v.toString();
    }

    private static boolean like(Object value, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : text(pattern).toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text(value)).matches();
    }

    // ---- parser: or := and {or and}; and := cmp {and cmp}; cmp := sum [op sum | like sum];
    //      sum := primary {(+|-) primary}; primary := number | #string# | ISNULL(a, b) | column | (or)

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Expr a = condition(left).expr, b = condition(and()).expr;
            left = new Node(row -> (Boolean) a.eval(row) || (Boolean) b.eval(row), true);
        }
        return left;
    }

    private Node and() {
        Node left = comparison();
        while (accept("and")) {
            Expr a = condition(left).expr, b = condition(comparison()).expr;
            left = new Node(row -> (Boolean) a.eval(row) && (Boolean) b.eval(row), true);
        }
        return left;
    }

    private Node comparison() {
        Node left = sum();
        String op = peek();
        if (op == null || !(op.matches("=|<>|!=|<|>|<=|>=") || op.equalsIgnoreCase("like"))) return left;
        next++;
        Expr a = value(left).expr, b = value(sum()).expr;
        return new Node(row -> {
            Object x = a.eval(row), y = b.eval(row);
            if (x == null || y == null) return false;
            if (op.equalsIgnoreCase("like")) return like(x, y);
            int c = compare(x, y);
            switch (op) {
                case "=": return c == 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                default: return c != 0;
            }
        }, true);
    }

    private Node sum() {
        Node left = primary();
        while ("+".equals(peek()) || "-".equals(peek())) {
            boolean plus = tokens.get(next++).equals("+");
            Expr a = value(left).expr, b = value(primary()).expr;
            left = new Node(row -> {
                Object x = a.eval(row), y = b.eval(row);
                if (x == null || y == null) return null;
                Double p = number(x), q = number(y);
                if (p == null || q == null) throw bad("不是数值：" + (p == null ? x : y));
                return plus ? p + q : p - q;
            }, false);
        }
        return left;
    }

    private Node primary() {
        String t = peek();
        if (t == null) throw bad("条件不完整");
        next++;
        if (t.startsWith("#")) {
            String s = t.substring(1);
            return new Node(row -> s, false);
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.') {
            BigDecimal d = new BigDecimal(t);
            return new Node(row -> d, false);
        }
        if (t.equals("(")) {
            Node inner = or();
            expect(")");
            return inner;
        }
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') throw bad("不认识的 " + t);
        if (t.equalsIgnoreCase("ISNULL") && accept("(")) {
            Expr a = value(or()).expr;
            expect(",");
            Expr b = value(or()).expr;
            expect(")");
            return new Node(row -> {
                Object v = a.eval(row);
                return v != null ? v : b.eval(row);
            }, false);
        }
        if ("(".equals(peek())) throw bad("不认识的函数 " + t);
        return new Node(row -> column(row, t), false);
    }

    private Node condition(Node n) {
        if (!n.cond) throw bad("不是条件");
        return n;
    }

    private Node value(Node n) {
        if (n.cond) throw bad("条件不能当作值");
        return n;
    }

    private String peek() {
        return next < tokens.size() ? tokens.get(next) : null;
    }

    private boolean accept(String t) {
        if (t.equalsIgnoreCase(peek())) {
            next++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) throw bad("缺少 " + t);
    }

    /** Tokens: "#" + string content, numbers, names and keywords, operators. */
    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '#') {
                int end = s.indexOf('#', i + 1);
                if (end < 0) throw bad("字符串缺少结尾的 #");
                tokens.add(s.substring(i, end));
                i = end + 1;
                continue;
            }
            if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                boolean num = !Character.isLetter(c) && c != '_';
                while (i < s.length() && (num ? Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'
                        : Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
                tokens.add(s.substring(start, i));
                continue;
            }
            String two = s.startsWith("<>", i) || s.startsWith("<=", i) || s.startsWith(">=", i) || s.startsWith("!=", i)
                    ? s.substring(i, i + 2) : null;
            if (two != null) {
                tokens.add(two);
                i += 2;
            } else if ("=<>(),+-".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                throw bad("不认识的字符 " + c);
            }
        }
    }

    private static IllegalArgumentException bad(String why) {
        return new IllegalArgumentException(why);
    }
}
