/*
 * Builds conditions through MetadataFixtures.condition and evaluates them against one fixed
 * EvalContext. A decided condition gives a Boolean and an undecidable one gives null. The tests
 * cover value comparisons, list and map matching, composites of conditions, and lookups answered
 * by LOOKUP.
 */
package com.apptimize;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.apptimize.MetadataFixtures.condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Targeting conditions evaluated with their operators against the attributes of an EvalContext. */
@RunWith(RobolectricTestRunner.class)
public class ConditionRulesTest {
    /** Knows one name, whose value is null. */
    private static final Lookup LOOKUP = new Lookup() {
        public Map<String, Object> getAttributes() {
            return null;
        }

        // Only "nothing" reports a value and getValue returns null, so IS_DEFINED and IS_NULL on
        // that name both hold.
        public boolean hasValue(String name) {
            return "nothing".equals(name);
        }

        public Object getValue(String name) {
            return null;
        }
    };

    private static Boolean eval(Operator operator, Provider provider, Object value) throws Exception {
        // age is stored as the text "42" and count as the number 40, so the mixed text and number
        // comparisons below run in both directions.
        Map<String, Object> custom = new HashMap<String, Object>();
        custom.put("plan", "gold");
        custom.put("age", "42");
        custom.put("model", "Pixel 8");
        custom.put("count", 40);
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("model", "other");
        device.put("apps", Arrays.asList(Collections.singletonMap("k", "v"), Collections.singletonMap("k", "w")));
        // The user plan "silver" differs from the custom "gold", so the EQUALS check on plan shows
        // which one is read; beta true is found by IS_TRUE and apps by MAP_MATCHES.
        EvalContext context = new EvalContext(LOOKUP, custom, Collections.<String, Object>singletonMap("plan", "silver"),
                Collections.singletonMap("beta", true), Collections.singletonList(device),
                Collections.<String, Set<String>>emptyMap(), 0, 1);
        return condition(operator, provider, value).evaluate(context);
    }

    @Test
    public void valueOperatorsCompareStringsNumbersAndFlags() throws Exception {
        // custom attributes win over user attributes and device infos; strings compare ignoring case
        assertEquals(true, eval(Operator.EQUALS, new StringProvider("plan"), "GOLD"));
        assertEquals(false, eval(Operator.NOT_EQUALS, new StringProvider("plan"), "Gold"));
        assertEquals(true, eval(Operator.MATCHES_REGEX, new StringProvider("model"), "pixel.*"));
        // An invalid pattern such as "(" gives null rather than an exception.
        assertNull(eval(Operator.MATCHES_REGEX, new StringProvider("model"), "("));
        // text holding a number compares as a number against a number, and the other way round
        assertEquals(true, eval(Operator.GREATER_THAN, new StringProvider("age"), 40));
        // count is the number 40 and the bound is the text "40", so 40 <= 40 holds.
        assertEquals(true, eval(Operator.LESS_THAN_OR_EQUAL, new StringProvider("count"), "40"));
        assertEquals(true, eval(Operator.GREATER_THAN_OR_EQUAL, new NumberProvider("age"), 42.0));
        assertEquals(true, eval(Operator.IS_TRUE, new StringProvider("beta"), null));
        // undecidable: no such attribute, a number against text, an ordering of plain strings
        assertNull(eval(Operator.EQUALS, new StringProvider("missing"), "x"));
        assertNull(eval(Operator.EQUALS, new StringProvider("count"), "abc"));
        assertNull(eval(Operator.GREATER_THAN, new StringProvider("plan"), "a"));
    }

    @Test
    public void listAndMapOperators() throws Exception {
        List<Object> list = Arrays.<Object>asList(1, 42, "x");
        // The text "42" matches the number 42 in the list.
        assertEquals(true, eval(Operator.IN_LIST, new ListProvider("age"), list));
        assertEquals(false, eval(Operator.NOT_IN_LIST, new ListProvider("age"), list));
        // With the custom plan "gold", a list holding null and "silver" gives null, not false.
        assertNull(eval(Operator.IN_LIST, new ListProvider("plan"), Arrays.<Object>asList(null, "silver")));
        // MAP_MATCHES holds when the given pairs match one of the maps in apps, here {k=v} and
        // {k=w}.
        assertEquals(true, eval(Operator.MAP_MATCHES, new StringProvider("apps"), Collections.singletonMap("k", "w")));
        assertEquals(false, eval(Operator.MAP_MATCHES, new StringProvider("apps"), Collections.singletonMap("k", "z")));
    }

    @Test
    public void compositesAndLookupsCombine() throws Exception {
        Condition yes = condition(Operator.EQUALS, new StringProvider("plan"), "gold");
        Condition no = condition(Operator.EQUALS, new StringProvider("plan"), "silver");
        Condition unknown = condition(Operator.EQUALS, new StringProvider("missing"), "x");
        // A false member decides AND even beside an undecidable one, while yes with unknown stays
        // null; OR likewise is decided by a true member.
        assertEquals(false, eval(Operator.AND, null, Arrays.asList(unknown, no)));
        assertNull(eval(Operator.AND, null, Arrays.asList(yes, unknown)));
        assertEquals(true, eval(Operator.OR, null, Arrays.asList(unknown, yes)));
        assertEquals(false, eval(Operator.NOT, null, Collections.singletonList(yes)));
        // NOT takes exactly one member; two give null.
        assertNull(eval(Operator.NOT, null, Arrays.asList(yes, no)));
        // EXISTS holds when its member is decided, so the false condition no still counts, and
        // NOT_EXISTS holds for the undecidable unknown.
        assertEquals(true, eval(Operator.EXISTS, null, Collections.singletonList(no)));
        assertEquals(true, eval(Operator.NOT_EXISTS, null, Collections.singletonList(unknown)));
        // An empty OR is undecided rather than false.
        assertNull(eval(Operator.OR, null, Collections.emptyList()));

        assertEquals(true, eval(Operator.IS_DEFINED, null, "nothing"));
        assertEquals(true, eval(Operator.IS_NULL, null, "nothing"));
        assertEquals(true, eval(Operator.IS_KNOWN_OPERATOR, null, "NOT_EXISTS"));
        // IS_NOT_NULL with a null name gives false.
        assertEquals(false, eval(Operator.IS_NOT_NULL, null, null));
        // every JSON key of a condition is a hidden "": one from metadata cannot be decided
        assertNull(Condition.parse(new JSONObject("{\"x\": 1}"), null).evaluate(null));
        // a value condition that names no attribute cannot be decided, and is described all the same
        Condition unnamed = condition(Operator.EQUALS, null, "x");
        // evaluate accepts a null context here.
        assertNull(unnamed.evaluate(null));
        assertEquals(1, Condition.describeAll(Collections.singletonList(unnamed), null).length());
    }
}
