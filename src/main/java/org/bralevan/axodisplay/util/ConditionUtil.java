package org.bralevan.axodisplay.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the condition expressions of grupos.yml, animaciones.yml and the API.
 *
 * <p>Grammar, from lowest to highest precedence: {@code ||}, {@code &&}, one comparison
 * ({@code == != > >= < <=}), {@code !}, and then a literal ({@code true}, {@code false}, a
 * number, {@code 'text'} or {@code "text"}), an operand read through the resolver, or a
 * parenthesised expression. A malformed expression is never evaluated and counts as false.</p>
 */
public final class ConditionUtil {

    private static final Pattern NUMBER = Pattern.compile("[+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+)");
    /** Characters that end an operand; everything else, such as ':', '.', '%' or '-', is kept. */
    private static final String DELIMITERS = "()!=<>&|'\"";
    private static final List<String> SYMBOLS = List.of(
            "&&", "||", "==", "!=", ">=", "<=", ">", "<", "!", "(", ")");
    private static final Set<String> COMPARISONS = Set.of("==", "!=", ">", ">=", "<", "<=");
    private static final List<String> VIEWER_PREFIXES = List.of("viewer.", "viewer_permission:", "viewer_papi:");
    private static final String IF_OPEN = "{if:";
    private static final String ELSE = "{else}";
    private static final String IF_CLOSE = "{/if}";

    private ConditionUtil() {}

    /**
     * Null or blank is true. A malformed expression, or a resolver that throws, gives false.
     */
    public static boolean evaluateExpression(String expression, Function<String, Object> resolver) {
        if (expression == null || expression.isBlank()) return true;
        Node root = compile(expression);
        if (root == null) return false;
        try {
            return holds(root.value(resolver));
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Syntax check only: operands are not resolved. Null and blank count as valid.
     */
    public static boolean isValidExpression(String expression) {
        return expression == null || expression.isBlank() || compile(expression) != null;
    }

    /**
     * Whether the expression reads a value of the viewer rather than of the target.
     */
    public static boolean usesViewerContext(String expression) {
        for (String key : referencedValues(expression)) {
            for (String prefix : VIEWER_PREFIXES) {
                if (key.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    /**
     * The operands the expression hands to the resolver, in order of appearance. Literals and
     * operators are left out, and a blank or malformed expression reads nothing.
     */
    public static Set<String> referencedValues(String expression) {
        if (expression == null || expression.isBlank()) return Set.of();
        List<Token> tokens = tokenize(expression);
        if (tokens == null || compile(tokens) == null) return Set.of();
        Set<String> references = new LinkedHashSet<>();
        for (Token token : tokens) {
            if (token.type() == TokenType.WORD && literal(token.text()) == null) references.add(token.text());
        }
        return Collections.unmodifiableSet(references);
    }

    /**
     * Replaces each {@code {if:expr}yes{else}no{/if}} with the branch that holds. {@code {else}}
     * is optional and blocks do not nest. A block without its closing tag is left as it is.
     */
    public static String processConditionalTags(String text, Function<String, Object> resolver) {
        if (text == null || !text.contains(IF_OPEN)) return text;
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        while (true) {
            int open = text.indexOf(IF_OPEN, cursor);
            if (open < 0) break;
            int expressionEnd = text.indexOf('}', open + IF_OPEN.length());
            int close = expressionEnd < 0 ? -1 : text.indexOf(IF_CLOSE, expressionEnd + 1);
            if (close < 0) break;
            String expression = text.substring(open + IF_OPEN.length(), expressionEnd);
            String body = text.substring(expressionEnd + 1, close);
            int otherwise = body.indexOf(ELSE);
            String whenTrue = otherwise < 0 ? body : body.substring(0, otherwise);
            String whenFalse = otherwise < 0 ? "" : body.substring(otherwise + ELSE.length());
            out.append(text, cursor, open)
                    .append(evaluateExpression(expression, resolver) ? whenTrue : whenFalse);
            cursor = close + IF_CLOSE.length();
        }
        return out.append(text, cursor, text.length()).toString();
    }

    private static boolean holds(Object value) {
        return Boolean.TRUE.equals(value)
                || value instanceof String text && text.trim().equalsIgnoreCase("true");
    }

    /** Boolean for true/false, the text itself for a number, null when the word is an operand. */
    private static Object literal(String word) {
        if (word.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (word.equalsIgnoreCase("false")) return Boolean.FALSE;
        return NUMBER.matcher(word).matches() ? word : null;
    }

    private static Double number(Object value) {
        if (value instanceof Number number) return number.doubleValue();
        if (value instanceof String text && NUMBER.matcher(text.trim()).matches()) {
            return Double.parseDouble(text.trim());
        }
        return null;
    }

    private static boolean compare(String operator, Object left, Object right) {
        // A missing value equals only another missing value and has no order.
        if (left == null || right == null) {
            return switch (operator) {
                case "==" -> left == right;
                case "!=" -> left != right;
                default -> false;
            };
        }
        Double leftNumber = number(left);
        Double rightNumber = number(right);
        int order;
        if (leftNumber != null && rightNumber != null) {
            order = Double.compare(leftNumber, rightNumber);
        } else {
            order = String.valueOf(left).compareTo(String.valueOf(right));
        }
        return switch (operator) {
            case "==" -> order == 0;
            case "!=" -> order != 0;
            case ">" -> order > 0;
            case ">=" -> order >= 0;
            case "<" -> order < 0;
            default -> order <= 0;
        };
    }

    private static Node compile(String expression) {
        List<Token> tokens = tokenize(expression);
        return tokens == null ? null : compile(tokens);
    }

    private static Node compile(List<Token> tokens) {
        if (tokens.isEmpty()) return null;
        Parser parser = new Parser(tokens);
        try {
            Node root = parser.or();
            return parser.atEnd() ? root : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /** Splits the expression into tokens, or returns null for an unterminated quote or a lone '=', '&' or '|'. */
    private static List<Token> tokenize(String expression) {
        List<Token> tokens = new ArrayList<>();
        int index = 0;
        int length = expression.length();
        while (index < length) {
            char current = expression.charAt(index);
            if (Character.isWhitespace(current)) {
                index++;
                continue;
            }
            if (current == '\'' || current == '"') {
                int end = expression.indexOf(current, index + 1);
                if (end < 0) return null;
                tokens.add(new Token(TokenType.TEXT, expression.substring(index + 1, end)));
                index = end + 1;
                continue;
            }
            String symbol = symbolAt(expression, index);
            if (symbol != null) {
                tokens.add(new Token(TokenType.SYMBOL, symbol));
                index += symbol.length();
                continue;
            }
            if (DELIMITERS.indexOf(current) >= 0) return null;
            int end = index;
            if (current == '%') {
                // "%name_args%" is one operand even when its arguments hold spaces or operators.
                Matcher placeholder = PlaceholderResolver.PLACEHOLDER_PATTERN.matcher(expression).region(index, length);
                if (placeholder.lookingAt()) end = placeholder.end();
            }
            while (end < length && !Character.isWhitespace(expression.charAt(end))
                    && DELIMITERS.indexOf(expression.charAt(end)) < 0) {
                end++;
            }
            tokens.add(new Token(TokenType.WORD, expression.substring(index, end)));
            index = end;
        }
        return tokens;
    }

    private static String symbolAt(String expression, int index) {
        for (String symbol : SYMBOLS) {
            if (expression.startsWith(symbol, index)) return symbol;
        }
        return null;
    }

    private enum TokenType { WORD, TEXT, SYMBOL }

    private record Token(TokenType type, String text) {
        boolean is(String symbol) {
            return type == TokenType.SYMBOL && text.equals(symbol);
        }
    }

    private interface Node {
        Object value(Function<String, Object> resolver);
    }

    /**
     * Recursive descent over the token list; throws IllegalArgumentException on a syntax error.
     */
    private static final class Parser {
        private final List<Token> tokens;
        private int position;

        private Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return position == tokens.size();
        }

        private Token peek() {
            return atEnd() ? null : tokens.get(position);
        }

        private boolean accept(String symbol) {
            Token token = peek();
            if (token == null || !token.is(symbol)) return false;
            position++;
            return true;
        }

        Node or() {
            Node left = and();
            while (accept("||")) {
                Node first = left;
                Node second = and();
                left = resolver -> holds(first.value(resolver)) || holds(second.value(resolver));
            }
            return left;
        }

        private Node and() {
            Node left = comparison();
            while (accept("&&")) {
                Node first = left;
                Node second = comparison();
                left = resolver -> holds(first.value(resolver)) && holds(second.value(resolver));
            }
            return left;
        }

        private Node comparison() {
            Node left = unary();
            Token token = peek();
            if (token == null || token.type() != TokenType.SYMBOL || !COMPARISONS.contains(token.text())) {
                return left;
            }
            position++;
            Node right = unary();
            String operator = token.text();
            return resolver -> compare(operator, left.value(resolver), right.value(resolver));
        }

        private Node unary() {
            if (accept("!")) {
                Node operand = unary();
                return resolver -> !holds(operand.value(resolver));
            }
            return primary();
        }

        private Node primary() {
            Token token = peek();
            if (token == null) throw new IllegalArgumentException("unexpected end");
            position++;
            if (token.is("(")) {
                Node inner = or();
                if (!accept(")")) throw new IllegalArgumentException("missing )");
                return inner;
            }
            if (token.type() == TokenType.TEXT) {
                String text = token.text();
                return resolver -> text;
            }
            if (token.type() == TokenType.SYMBOL) throw new IllegalArgumentException("unexpected " + token.text());
            Object literal = literal(token.text());
            if (literal != null) return resolver -> literal;
            String key = token.text();
            return resolver -> resolver == null ? null : resolver.apply(key);
        }
    }
}
