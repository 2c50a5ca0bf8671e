/*
 * Specifies ConditionUtil's condition language through its public calls. evaluateExpression takes
 * a resolver from operand names to values, referencedValues and usesViewerContext inspect an
 * expression without evaluating it, processConditionalTags handles {if}/{else}/{/if} blocks in
 * text, and isValidExpression checks syntax. Each test builds a map-backed resolver and checks
 * truth, precedence, number-versus-text comparison and malformed input.
 */
package org.bralevan.axodisplay.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ConditionUtilTest {

    /**
     * Builds a resolver from alternating key and value arguments. An unknown key gives null, which
     * is how these tests model a missing value. An odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Function<String, Object> values(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map::get;
    }

    @Test
    void operatorsFollowPrecedenceAndBareOperandsHoldOnlyWhenTrue() {
        Function<String, Object> resolver = values("sneaking", true, "flying", false,
                "permission:axodisplay.vip", "TRUE", "viewer.name", "Ana");
        // Null and blank expressions count as true.
        assertTrue(ConditionUtil.evaluateExpression(null, resolver));
        assertTrue(ConditionUtil.evaluateExpression("  ", resolver));
        assertTrue(ConditionUtil.evaluateExpression("sneaking", resolver));
        assertTrue(ConditionUtil.evaluateExpression("permission:axodisplay.vip", resolver));
        // A bare operand holds only for boolean true or the text true in any case. "Ana" and a
        // missing value are both false.
        assertFalse(ConditionUtil.evaluateExpression("viewer.name", resolver));
        assertFalse(ConditionUtil.evaluateExpression("missing", resolver));
        assertTrue(ConditionUtil.evaluateExpression("!flying && !missing", resolver));
        // && binds tighter than ||; parentheses override it.
        assertTrue(ConditionUtil.evaluateExpression("sneaking || flying && false", resolver));
        assertFalse(ConditionUtil.evaluateExpression("(sneaking || flying) && false", resolver));
        // ! binds tighter than ==: (!flying) == 0 compares true with 0.
        assertFalse(ConditionUtil.evaluateExpression("!flying == 0", resolver));
        // A quoted 'true' also holds as a bare operand.
        assertTrue(ConditionUtil.evaluateExpression("true && 'true'", resolver));
    }

    @Test
    void comparesAsNumbersWhenBothSidesAreNumbersAndAsTextOtherwise() {
        Function<String, Object> resolver = values("health", 12.5, "%player_level%", "9",
                "name", "Steve", "viewer_papi:rank", "Admin");
        // health resolves to the Double 12.5, so both bounds are compared as numbers.
        assertTrue(ConditionUtil.evaluateExpression("health >= 12.5 && health < 20", resolver));
        assertTrue(ConditionUtil.evaluateExpression("health != 12", resolver));
        // "9" < "10" as numbers, though "9" > "10" as text.
        assertTrue(ConditionUtil.evaluateExpression("%player_level% < 10", resolver));
        // The text 9 and the literal 9.0 are equal because both parse as numbers.
        assertTrue(ConditionUtil.evaluateExpression("%player_level% == 9.0", resolver));
        // Text comparison is case-sensitive, so "Steve" != "steve" holds.
        assertTrue(ConditionUtil.evaluateExpression("name == 'Steve' && name != \"steve\"", resolver));
        // Neither side is a number, so "Admin" < "Bob" is compared as text.
        assertTrue(ConditionUtil.evaluateExpression("viewer_papi:rank < 'Bob'", resolver));
        // A missing value only equals another missing value and has no order.
        assertTrue(ConditionUtil.evaluateExpression("viewer.ping != 5", resolver));
        // Both orderings are false for a missing value, so the whole || is false.
        assertFalse(ConditionUtil.evaluateExpression("viewer.ping < 5 || viewer.ping >= 5", resolver));
    }

    @Test
    void referencedValuesListTheOperandsAndDetectViewerContext() {
        String expression = "(permission:axodisplay.vip || viewer_permission:staff.see) "
                + "&& viewer.health > 5 && %player_level% >= 10 && !viewer_papi:vault_rank == 'Admin' && true";
        // Operands come out in order of first appearance. Literals such as true, 5, 10 and 'Admin'
        // are not listed.
        assertEquals(List.of("permission:axodisplay.vip", "viewer_permission:staff.see", "viewer.health",
                "%player_level%", "viewer_papi:vault_rank"), List.copyOf(ConditionUtil.referencedValues(expression)));
        // A %...% placeholder is one operand, even with a space inside.
        assertEquals(List.of("%server_online_players 2%"),
                List.copyOf(ConditionUtil.referencedValues("%server_online_players 2% > 1")));
        assertTrue(ConditionUtil.referencedValues("").isEmpty());
        assertTrue(ConditionUtil.usesViewerContext(expression));
        assertTrue(ConditionUtil.usesViewerContext("viewer_papi:level > 3"));
        // viewer inside a permission name does not count, and neither does the operand
        // viewer_count. By contrast, viewer.health, viewer_papi: and viewer_permission: operands
        // do count.
        assertFalse(ConditionUtil.usesViewerContext("permission:viewer.x && viewer_count > 5"));
        assertFalse(ConditionUtil.usesViewerContext(null));
    }

    @Test
    void conditionalTagsKeepTheBranchThatHolds() {
        Function<String, Object> resolver = values("sneaking", true, "health", 4.0);
        assertEquals("A agachado B",
                ConditionUtil.processConditionalTags("A {if:sneaking}agachado{else}de pie{/if} B", resolver));
        // health 4.0 fails the first test. A false {if} without {else} leaves nothing, so the
        // spaces on both sides remain, giving two spaces. health<5 shows that no spaces are needed
        // around an operator.
        assertEquals("x  y ok",
                ConditionUtil.processConditionalTags("x {if:health > 10}sano{/if} y {if:health<5}ok{/if}", resolver));
        assertEquals("<red>sin etiquetas", ConditionUtil.processConditionalTags("<red>sin etiquetas", resolver));
        // An {if} without a closing {/if} is left in the text unchanged.
        assertEquals("a {if:sneaking}sin cierre",
                ConditionUtil.processConditionalTags("a {if:sneaking}sin cierre", resolver));
    }

    @Test
    void malformedExpressionsAreInvalidAndFalseWithoutReadingOperands() {
        // A resolver that throws on every lookup shows that malformed expressions are rejected
        // before any operand is read.
        Function<String, Object> resolver = key -> {
            throw new IllegalStateException(key);
        };
        for (String malformed : List.of("sneaking &&", "(sneaking", "sneaking)", "a = b", "a & b",
                "a == == b", "'open", "health 5", "()", "!")) {
            assertFalse(ConditionUtil.isValidExpression(malformed), malformed);
            assertFalse(ConditionUtil.evaluateExpression(malformed, resolver), malformed);
            assertTrue(ConditionUtil.referencedValues(malformed).isEmpty(), malformed);
        }
        assertTrue(ConditionUtil.isValidExpression("false"));
        assertTrue(ConditionUtil.isValidExpression(" "));
        assertTrue(ConditionUtil.isValidExpression("!(a.b:c-d || %x_y%) && viewer_papi:z <= -2.5"));
        // A resolver that fails makes the expression false instead of throwing.
        assertFalse(ConditionUtil.evaluateExpression("health > 5", resolver));
    }
}
