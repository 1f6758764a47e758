/*
 * Parses JSON targeting rules into a tree of conditions, writes them back to JSON, and evaluates
 * them against an EvalContext with a three-valued result in which null means undecided. parse
 * picks a value provider from whichever single provider key is present, reads the operator, maps
 * it through the static typeByOperator table to a value type, and reads the operand in the shape
 * that type needs, recursing for composite children. evaluate dispatches on that value type:
 * scalar comparisons, list membership, set intersection and map matching pull the attribute from
 * the provider, composites combine child results, and context conditions query the context's
 * Lookup. The strings table and typeByOperator are filled during class initialization, and the
 * public debugBreak flag, shared by all instances, turns off short-circuiting in the list and
 * AND/OR loops. A separate path turns a field provider's key into a URL by filling a metadata
 * template and appending a parameter.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {

    // Obfuscated string table, decoded on class load.
    private static final String[] strings = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Passed as the tag to every ApptimizeLogger call in the class.
     */
    static final String logTag = Condition.class.getSimpleName();
    /**
     * Filled once by the static block at the end of the class; operators with no entry are treated
     * as UNSUPPORTED by valueTypeFor, which makes evaluate return null for them.
     */
    private static final Map<Operator, ValueType> typeByOperator = new HashMap<Operator, ValueType>();
    /**
     * compareVersions passes each match of this pattern to Integer.parseInt, so a match that is
     * not a decimal int surfaces as NumberFormatException, which compareStrings catches and turns
     * into an undecided result.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * When true, the list and AND/OR loops keep visiting elements after the result is already
     * decided; a later undecided element then still overwrites the result with null.
     */
    public static boolean debugBreak = false;
    /**
     * Fixed at parse time from the operator through typeByOperator; it decides how value is read,
     * written and evaluated.
     */
    private ValueType valueType;
    /**
     * Null when the JSON carried none of the provider keys; evaluate then returns null for the
     * VALUE, LIST, MAP and SET types.
     */
    private Provider provider;
    private Operator operator;
    /**
     * Shape depends on valueType: an unmodifiable List of child conditions for COMPOSITE, a List
     * of strings and numbers for LIST, a Set of strings for SET, a Map of strings for MAP, and a
     * single String or Number for VALUE and CONTEXT; null when the operand was absent.
     */
    private Object value;
    private Config config;

    /**
     * Private, and called only by parse, so every instance has gone through the JSON checks there.
     */
    private Condition(ValueType valueType, Provider provider, Operator operator, Object value, Config config) {
        this.valueType = valueType;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.config = config;
    }

    /**
     * Any Throwable, including JSONException from a missing key or a clash of provider keys,
     * leaves through sneakyThrow unwrapped and undeclared, so callers that need to recover must
     * catch it themselves.
     */
    public static Condition parse(JSONObject json, Config config) {
        try {
            Provider provider = null;
            // Never assigned; counted as a value type below.
            Object compositeValue = null;

            // optString with a null default returns null when the key is absent or holds JSON
            // null, so each non-null result marks a present provider key.
            String stringValue = json.optString(strings[85], null);
            if (stringValue != null) {
                provider = new StringProvider(stringValue);
            }
            String jsonListValue = json.optString(strings[82], null);
            if (jsonListValue != null) {
                provider = new ListProvider(jsonListValue);
            }
            String numberValue = json.optString(strings[81], null);
            if (numberValue != null) {
                provider = new NumberProvider(numberValue);
            }
            String contextValue = json.optString(strings[77], null);
            if (contextValue != null) {
                provider = new UrlParameterSource(contextValue);
            }
            String fieldValue = json.optString(strings[75], null);
            if (fieldValue != null) {
                provider = new FieldProvider(fieldValue);
            }

            // A missing operator key gives parseOperator the empty string; whatever operator
            // results, one without a typeByOperator entry yields UNSUPPORTED.
            Operator operator = parseOperator(json.optString(strings[83]));
            ValueType valueType = valueTypeFor(operator);
            Object value = null;
            // Composite children are parsed recursively with the same config; a child that is not
            // a JSON object or fails to parse keeps a null slot, so positions are preserved and
            // evaluateComposite treats that slot as undecided.
            if (valueType == ValueType.COMPOSITE) {
                JSONArray array = json.optJSONArray(strings[86]);
                if (array == null) {
                    value = null;
                } else {
                    List<Condition> list = new ArrayList<Condition>();
                    for (int i = 0; i != array.length(); i += 1) {
                        try {
                            JSONObject child = array.getJSONObject(i);
                            Condition condition = Condition.parse(child, config);
                            list.add(condition);
                        } catch (Exception e) {
                            list.add(null);
                        }
                    }
                    // Wrapped unmodifiable so the parsed tree cannot be changed through the list
                    // that evaluate and toJson read.
                    value = Collections.unmodifiableList(list);
                }
            } else if (valueType == ValueType.LIST) {
                // Only strings and numbers survive; JSON null, booleans, objects and arrays become
                // null entries, so ["a", true] is stored as ["a", null] and evaluateList treats
                // the null as undecided.
                JSONArray array = json.optJSONArray(strings[88]);
                if (array == null) {
                    value = null;
                } else {
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i != array.length(); i += 1) {
                        if (array.isNull(i)) {
                            list.add(null);
                            continue;
                        }
                        Object object = array.get(i);
                        if (object instanceof String || object instanceof Number) {
                            list.add(array.get(i));
                        } else {
                            list.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(list);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                JSONArray array = json.optJSONArray(strings[80]);
                if (array == null) {
                    value = null;
                } else {
                    Set<Object> set = new HashSet<Object>();
                    for (int i = 0; i != array.length(); i += 1) {
                        if (array.isNull(i)) {
                            set.add(null);
                            continue;
                        }
                        Object object = array.get(i);
                        if (object instanceof String) {
                            set.add((String) array.get(i));
                        } else if (object instanceof Integer) {
                            set.add(array.get(i).toString());
                        } else if (object instanceof Number) {
                            set.add(array.get(i).toString());
                        } else {
                            set.add(null);
                        }
                    }
                    value = Collections.unmodifiableSet(set);
                }
            } else if (valueType == ValueType.MAP && operator == Operator.MAP_MATCHES) {
                JSONObject object = json.optJSONObject(strings[76]);
                if (object == null) {
                    value = null;
                } else {
                    value = Collections.unmodifiableMap(MapUtil.castValues(JsonUtil.toMap(object), String.class));
                }
            } else if (valueType == ValueType.VALUE || valueType == ValueType.CONTEXT) {
                if (json.isNull(strings[89])) {
                    value = null;
                } else {
                    // JSONObject.get throws JSONException when the key is absent, and that
                    // propagates out of parse.
                    Object rawValue = json.get(strings[78]);
                    // Any other JSON type, such as a boolean or an object, leaves the operand
                    // null.
                    if (rawValue instanceof String || rawValue instanceof Number) {
                        value = rawValue;
                    } else {
                        value = null;
                    }
                }
            } else {
                // UNSUPPORTED and any other type keep the raw JSON value of whatever kind, which
                // toJson's final branch writes out again.
                ApptimizeLogger.info(logTag, strings[87]);
                value = json.opt(strings[79]);
            }

            // More than one present provider key, for example both a string and a number key,
            // gives a count of 2 and fails the parse, so the order of the provider checks above
            // never decides the result of a successful parse.
            int totalTypes = MapUtil.countNonNull(stringValue, jsonListValue, numberValue, contextValue, fieldValue, compositeValue);
            if (totalTypes > 1) {
                throw new JSONException(strings[84]);
            }
            return new Condition(valueType, provider, operator, value, config);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the provider's own fields first, then the operator name, then the operand under the
     * key for its value type; a null operand leaves just the provider and operator. JSONException
     * is wrapped in IllegalStateException.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            if (provider != null) {
                provider.writeTo(object);
            }
            object.put(strings[47], operatorName(operator));
            if (value == null) {
                return object;
            }
            if (valueType == ValueType.COMPOSITE) {
                List<Condition> compositeValue = (List<Condition>) this.value;

                JSONArray jsonArray = new JSONArray();
                for (Condition condition : compositeValue) {
                    // A child that failed to parse is written as JSON null, keeping positions
                    // aligned with the null slots parse created.
                    if (condition == null) {
                        jsonArray.put(JSONObject.NULL);
                    } else {
                        jsonArray.put(condition.toJson());
                    }
                }
                object.put(strings[48], jsonArray);
            } else if (valueType == ValueType.LIST) {
                List<Object> list = (List<Object>) value;

                JSONArray jsonArray = new JSONArray();
                for (Object child : list) {
                    jsonArray.put(child);
                }
                object.put(strings[50], jsonArray);

            } else if (valueType == ValueType.SET) {
                Set<Object> list = (Set<Object>) value;

                JSONArray jsonArray = new JSONArray();
                for (Object child : list) {
                    jsonArray.put(child);
                }
                object.put(strings[49], jsonArray);

            } else if (valueType == ValueType.MAP
                    && operator == Operator.MAP_MATCHES) {
                // new JSONObject(map) copies the string map into a nested JSON object.
                Map<String, String> map = (Map<String, String>) value;
                object.put(strings[46], new JSONObject(map));
            } else {
                object.put(strings[51], this.value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    /**
     * Keeps the input order; each element must be non-null since toJson is called on it directly.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) {
        JSONArray array = new JSONArray();
        for (Condition cond : conditions) {
            array.put(cond.toJson());
        }
        return array;
    }

    /**
     * Only VALUE and LIST conditions are described; other types return null and describeAll skips
     * them. The resolved attribute is added under an extra key, and with a null provider the put
     * with a null value leaves that key out of the object.
     */
    public JSONObject describe(EvalContext context) throws JSONException {
        if (valueType != ValueType.VALUE && valueType != ValueType.LIST) {
            return null;
        }
        JSONObject object = this.toJson();
        object.put(strings[74], provider == null ? null : fetchValue(context));
        return object;
    }

    /**
     * Only a decided true counts; false and undecided (null) results are both left out.
     */
    public static Set<Condition> matchingConditions(List<Condition> conditions, EvalContext context) {
        Set<Condition> ret = new HashSet<Condition>();
        for (Condition condition : conditions) {
            Boolean matches = condition.evaluate(context);
            if (matches != null && matches) {
                ret.add(condition);
            }
        }
        return ret;
    }

    public static Set<Condition> nonMatchingConditions(List<Condition> conditions, EvalContext context) {
        // removeAll drops the exact instances matchingConditions returned, so the result holds
        // each condition that evaluated to false or null.
        Set<Condition> ret = new HashSet<Condition>(conditions);
        ret.removeAll(matchingConditions(conditions, context));
        return ret;
    }

    /**
     * Conditions whose describe returns null, that is those neither VALUE nor LIST, are left out
     * of the array.
     */
    public static JSONArray describeAll(Collection<Condition> list, EvalContext context) throws JSONException {
        JSONArray array = new JSONArray();
        for (Condition condition : list) {
            JSONObject describe = condition.describe(context);
            if (describe != null) {
                array.put(describe);
            }
        }
        return array;
    }

    /**
     * Evaluates this condition.
     *
     * @param context the context within which this condition should be evaluated.
     * @return whether the condition matches, or null if it cannot be decided.
     */
    public Boolean evaluate(EvalContext context) {
        if (valueType == ValueType.UNSUPPORTED) {
            ApptimizeLogger.info(logTag, strings[18]);
            return null;
        } else if (valueType == ValueType.VALUE || valueType == ValueType.LIST || valueType == ValueType.MAP
                || valueType == ValueType.SET) {
            // matchesRange, reported by the provider, is passed down to compareStrings and chooses
            // version ordering over plain case-insensitive equality.
            Boolean matchesRange = null;
            if (provider != null) {
                matchesRange = provider.matches(context);
            } else {
                ApptimizeLogger.warningTagged(logTag, strings[20]);
                return null;
            }
            // A provider that cannot resolve the attribute makes the whole condition undecided
            // rather than false.
            Object attrValue = fetchValue(context);
            if (attrValue == null) {
                return null;
            }
            if (valueType == ValueType.VALUE) {
                return evaluateValue(attrValue, matchesRange);
            } else if (valueType == ValueType.LIST) {
                return evaluateList(attrValue, matchesRange);
            } else if (valueType == ValueType.SET) {
                return evaluateSet(attrValue);
            }
            // MAP is the only type left to reach this point.
            return evaluateMap(attrValue);
        } else if (valueType == ValueType.COMPOSITE) {
            return evaluateComposite(context);
        } else if(valueType == ValueType.CONTEXT){
            // CONTEXT conditions ignore the provider and query the context's Lookup with the
            // operand as key.
            return evaluateLookup(context.getLookup());
        } else {
            // Reached by any value type not handled above.
            ApptimizeLogger.error(logTag, strings[19] + valueType);
            return null;
        }
    }

    private Boolean evaluateValue(Object attrValue, boolean matchesRange) {
        if (valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        }
        // evaluate has already screened out a null attribute; this check covers other callers.
        if (attrValue == null) {
            ApptimizeLogger.info(logTag, strings[71]);
            return null;
        }
        return compareValues(attrValue, operator, value, matchesRange);
    }

    /**
     * Coerces mixed operands before comparing: an Integer 3 against "3.0" turns the right side
     * into 3.0 and compareDoubles reports EQUALS as true, while "abc" against 5 fails to parse,
     * stays a string and is rejected as a type mismatch with null.
     */
    private static Boolean compareValues(Object left, Operator operator, Object right, boolean matchesRange) {
        if (left == null) {
            return null;
        }

        // A failed parse keeps the string, so the numeric branch below rejects it and returns
        // null.
        if (left instanceof Number && right instanceof String) {
            try {
                right = Double.valueOf((String) right);
            } catch (NumberFormatException e) {
                // Not a number; keep the string value.
            }
        }

        // A failed parse keeps the string, so the string branch below rejects the number and
        // returns null.
        if (left instanceof String && right instanceof Number) {
            try {
                left = Double.valueOf((String) left);
            } catch (NumberFormatException e) {
                // Not a number; keep the string value.
            }
        }

        if (left instanceof String) {
            if (right == null) {
                ApptimizeLogger.warning(logTag, strings[42]);
                return null;
            }
            if (!(right instanceof String)) {
                ApptimizeLogger.warning(logTag, strings[37] + right + strings[45] + right.getClass()
                        + strings[44]);
                return null;
            }
            return compareStrings((String) left, operator, (String) right, matchesRange);
        } else if (left instanceof Number) {
            if (right == null) {
                ApptimizeLogger.warning(logTag, strings[38]);
                return null;
            }
            if (!(right instanceof Number)) {
                ApptimizeLogger.warning(logTag, strings[43] + right + strings[41] + right.getClass()
                        + strings[36]);
                return null;
            }
            return compareDoubles(((Number) left).doubleValue(), operator, ((Number) right).doubleValue());
        } else if (left instanceof Boolean && right == null) {
            if (operator == Operator.IS_TRUE) {
                return (Boolean) left;
            } else {
                return null;
            }
        } else if (left instanceof Boolean) {
            if (!(right instanceof String)) {
                return null;
            }
            // The operand must equal one of two fixed table entries exactly (String.equals is
            // case-sensitive); anything else is logged and undecided.
            if (((String) right).equals(strings[35])) {
                right = true;
            } else if (((String) right).equals(strings[40])) {
                right = false;
            } else {
                ApptimizeLogger.warning(logTag, strings[39] + right);
                return null;
            }
            return compareBooleans(((Boolean) left), operator, ((Boolean) right));
        } else {
            return null;
        }
    }

    /**
     * EQUALS is the only operator decided for booleans; every other one gives null.
     */
    private static Boolean compareBooleans(boolean left, Operator operator, boolean right) {
        ApptimizeLogger.verboseTagged(logTag, strings[27] + operatorName(operator) + strings[26] + left + strings[24] + right);
        if (operator == Operator.EQUALS) {
            return left == right;
        }
        ApptimizeLogger.warning(logTag, strings[25] + operator);
        return null;
    }

    /**
     * Uses an absolute tolerance of 1e-8, so 0.1 + 0.2 against 0.3 (difference about 5.5e-17) is
     * EQUALS true and GREATER_THAN false, and values within the tolerance satisfy both
     * GREATER_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL. Operators without a numeric meaning, such as
     * the regex ones, give null.
     */
    private static Boolean compareDoubles(double left, Operator operator, double right) {
        ApptimizeLogger.verboseTagged(logTag, strings[23] + operatorName(operator)
                + strings[21] + left + strings[22] + right);
        double epsilon = 0.00000001;
        double diff = left - right;
        if (operator == Operator.EQUALS) {
            return Math.abs(diff) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(diff) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return diff > epsilon;
        } else if (operator == Operator.GREATER_THAN_OR_EQUAL) {
            return diff > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return diff < -epsilon;
        } else if (operator == Operator.LESS_THAN_OR_EQUAL) {
            return diff < epsilon;
        }
        return null;
    }

    /**
     * Regex operators are handled first whatever matchesRange says; otherwise matchesRange false
     * allows only case-insensitive EQUALS and NOT_EQUALS, and matchesRange true compares as
     * versions, so "2.10" against "2.9" with GREATER_THAN is true if the pattern yields elements
     * 2,10 and 2,9.
     */
    private static Boolean compareStrings(String left, Operator operator, String right, boolean matchesRange) {
        ApptimizeLogger.verboseTagged(logTag, strings[13] + operatorName(operator)
                + strings[15] + left + strings[14] + right);

        // Regex comparison.
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(left, right);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            Boolean matches = matchesRegex(left, right);
            // Only a decided result is negated; an invalid pattern stays undecided instead of
            // becoming true.
            return matches == null ? null : !matches;
        }

        // Case-insensitive plain comparison.
        if (!matchesRange) {
            if (operator == Operator.EQUALS)
                return left.toLowerCase().equals(right.toLowerCase());
            if (operator == Operator.NOT_EQUALS)
                return !left.toLowerCase().equals(right.toLowerCase());
            // Ordering operators on non-range strings are undecided.
            return null;
        }

        // Version comparison.
        try {
            switch(operator) {
                case EQUALS:
                    return compareVersions(left, right) == 0;
                case NOT_EQUALS:
                    return compareVersions(left, right) != 0;
                case GREATER_THAN:
                    return compareVersions(left, right) > 0;
                case GREATER_THAN_OR_EQUAL:
                    return compareVersions(left, right) >= 0;
                case LESS_THAN:
                    return compareVersions(left, right) < 0;
                case LESS_THAN_OR_EQUAL:
                    return compareVersions(left, right) <= 0;
                default:
                    return null;
            }
        } catch (NumberFormatException e) {
            // Raised by Integer.parseInt in compareVersions, for example on an element too large
            // for an int.
            ApptimizeLogger.errorThrowable(logTag, strings[12], e);
            return null;
        }
    }

    /**
     * The pattern is compiled on every call and must match the whole string, ignoring case:
     * pattern "ab" gives false against "xaby" and true against "AB". An invalid pattern is logged
     * and returns null.
     */
    private static Boolean matchesRegex(String left, String right) {
        try {
            Pattern pattern = Pattern.compile(right, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(left).matches();
        } catch (PatternSyntaxException e) {
            ApptimizeLogger.errorTagged(logTag, strings[34] + right);
            return null;
        }
    }

    /**
     * Returns null for any provider that is not a FieldProvider; for a FieldProvider, a null key
     * or a key with no URL template in the metadata throws EvaluationException, rethrown
     * unchecked.
     */
    private String resolveFieldValue(EvalContext context) {
        try {
            if (!(provider instanceof FieldProvider)) {
                return null;
            }
            FieldProvider field = (FieldProvider) provider;
            String key = field.getKey();
            String urlTemplate = key != null ? (String) context.getMetadata().getUrlFields().get(key) : null;
            if (urlTemplate == null) {
                throw new EvaluationException(strings[72]);
            }
            return buildUrl(urlTemplate, context.getSubstitutions(), context.getUrlParameter());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when substitute cannot fill every placeholder; otherwise parses the result as a
     * URL, so a malformed template surfaces as MalformedURLException through sneakyThrow, and
     * appends the integer parameter.
     */
    public static String buildUrl(String urlTemplate, Map<String, Object> substitutions, int paramValue) {
        try {
            String url = substitute(urlTemplate, substitutions);
            if (url == null) {
                return null;
            }
            return appendParams(new URL(url), strings[73], Integer.toString(paramValue)).toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    static String substitute(String template, Map<String, Object> values) {
        try {
            // Group 1 of each match names the key looked up in values.
            final Pattern pattern = Pattern.compile(strings[28]);
            String templatesLeftResult = template;
            Matcher matcher = pattern.matcher(template);
            do {
                if (!matcher.find())
                    break;
                Object value = values.get(matcher.group(1));
                // A single unresolved placeholder makes the whole template unusable, so null is
                // returned rather than a partly filled string.
                if (value == null)
                    return null;
                // The value is form-encoded as UTF-8, so "a b" is inserted as "a+b".
                String replacement = URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
                templatesLeftResult = matcher.replaceFirst(replacement);
                // Continue searching after the inserted replacement.
                int regionStart = matcher.start(0) + replacement.length();
                matcher = pattern.matcher(templatesLeftResult);
                matcher.region(regionStart, templatesLeftResult.length());
            } while (true);

            return templatesLeftResult;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The first append depends on whether the URL already has a non-empty query; key and value are
     * URL-encoded as UTF-8 and appended to the URL's full text, which is parsed again into a new
     * URL.
     */
    static URL appendParams(URL url, String key, String value) {
        try {
            String query = url.getQuery();
            StringBuilder builder = new StringBuilder();
            if ((query == null) || (query.length() == 0)) {
                builder.append("");
            } else {
                builder.append("");
            }
            builder.append(URLEncoder.encode(key.toString(), StandardCharsets.UTF_8));
            builder.append("");
            builder.append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
            return new URL(url.toString() + builder.toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Holds at most one entry, the URL built for a field provider; an empty set means no URL was
     * built. Exceptions from resolveFieldValue, such as a missing template, propagate.
     */
    public Set<String> keysFor(EvalContext context)
    {
        Set<String> keys = new HashSet();
        String urlTemplate = resolveFieldValue(context);
        // compareTo returning 0 against the empty literal means the built URL is empty.
        if (urlTemplate == null || "".compareTo(urlTemplate) == 0) {
            return keys;
        }
        else {
            keys.add(urlTemplate);
            return keys;
        }
    }

    /**
     * Walks the pattern matches of both strings in step and returns -1, 0 or 1 at the first
     * unequal element; the string with fewer matches is padded with zeros, so element lists [1, 2]
     * and [1, 2, 0] compare equal, and two strings with no matches at all compare as 0.
     */
    static int compareVersions(String left, String right) {
        Matcher leftMatcher = versionPattern.matcher(left);
        Matcher rightMatcher = versionPattern.matcher(right);

        int leftElement = 0;
        int rightElement = 0;
        boolean leftMore = true;
        boolean rightMore = true;
        // Runs until both matchers are exhausted; the last round, with both exhausted, compares 0
        // with 0 and ends the loop.
        while (leftMore || rightMore) {
            leftElement = 0;
            leftMore = leftMatcher.find();
            if (leftMore) {

                String leftString = leftMatcher.group();
                leftElement = Integer.parseInt(leftString);
            }

            rightElement = 0;
            rightMore = rightMatcher.find();
            if (rightMore) {
                rightElement = Integer.parseInt(rightMatcher.group());
            }

            if (leftElement < rightElement) {
                return -1;
            }
            if (leftElement > rightElement) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Three-valued membership: a null entry or an undecided comparison marks the result undecided
     * but the search goes on, and a match sets true and stops. With matchesRange false, attribute
     * "b" against ["x", null, "B"] gives false, then null, then true through the case-insensitive
     * compareValues, so IN_LIST is true and NOT_IN_LIST false.
     */
    private Boolean evaluateList(Object attrValue, boolean matchesRange) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Object> conditionList = (List<Object>) value;
        if (attrValue == null) {
            ApptimizeLogger.info(logTag, strings[56]);
            return null;
        }
        ApptimizeLogger.verboseTagged(logTag, strings[59] + operatorName(operator) + strings[55] + attrValue + strings[58] + conditionList);
        Boolean matched = false;
        for (Object listValue : conditionList) {
            if (listValue == null) {
                matched = null;
                ApptimizeLogger.verboseTagged(logTag, strings[52] + attrValue + strings[57]);
            } else if (attrValue.equals(listValue)) {
                matched = true;
                ApptimizeLogger.verboseTagged(logTag, strings[54] + attrValue + strings[53] + listValue);
                if (!debugBreak) {
                    break;
                }
            } else {
                Boolean inner = compareValues(attrValue, Operator.EQUALS, listValue, matchesRange);
                // A decided false leaves the running result alone, so an earlier undecided entry
                // stays null unless a later entry matches.
                if (inner == null) {
                    matched = null;
                } else if (inner) {
                    matched = true;
                    if (!debugBreak) {
                        break;
                    }
                }
            }
        }
        // Undecided stays undecided for both IN_LIST and NOT_IN_LIST, rather than being negated
        // into a decision.
        if (matched == null) {
            return null;
        }
        if (operator == Operator.NOT_IN_LIST) {
            return !matched;
        } else if (operator == Operator.IN_LIST) {
            return matched;
        } else {
            return null;
        }
    }

    /**
     * True when the condition set and the attribute set share an element, so an empty condition
     * set always gives false. The attribute must be a Set; since parse stores condition elements
     * as strings, an attribute element Integer 3 does not match "3".
     */
    private Boolean evaluateSet(Object attrValue) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        Set<Object> conditionSet = (Set<Object>) value;
        Set<Object> attribValSet = null;
        if (attrValue == null) {
            ApptimizeLogger.info(logTag, strings[66]);
            return null;
        }
        ApptimizeLogger.verboseTagged(logTag, strings[67] + operatorName(operator) + strings[65] + attrValue + strings[64] + conditionSet);

        attribValSet = (Set<Object>) attrValue;
        Set<Object> intersect = new HashSet<Object>(conditionSet);
        intersect.retainAll(attribValSet);
        boolean matched = !intersect.isEmpty();

        return new Boolean(matched);
    }

    /**
     * The attribute is expected to be a List of string maps; each element is wrapped in an
     * EventRecord and compared with the condition map through countMatches, and the first with a
     * count of zero or more gives true, while an empty list gives false.
     */
    private Boolean evaluateMap(Object attrValue) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if (operator != Operator.MAP_MATCHES) {
            ApptimizeLogger.warningTagged(logTag, strings[1] + operator);
            return null;
        }
        if (value == null) {
            return null;
        }
        Map<String, String> conditionMap = (Map<String, String>)value;
        List<Map<String, String>> attribValList = (List<Map<String, String>>)attrValue;
        if (attrValue == null) {
            ApptimizeLogger.info(logTag, strings[3]);
            return null;
        }
        ApptimizeLogger.verboseTagged(logTag, strings[0] + operatorName(operator) + strings[4] + attrValue + strings[2] + conditionMap);
        EventRecord conditionRecord = new EventRecord(new HashMap<String, Object>(conditionMap));
        for (Map<String, String> objectMap : attribValList) {
            EventRecord objectRecord = new EventRecord(new HashMap<String, Object>(objectMap));
            if (conditionRecord.countMatches(objectRecord, new CompareOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * AND starts true, OR starts false; a null or undecided child makes the result null but the
     * loop continues, and a decisive child (false for AND, true for OR) sets the result and stops.
     * So without debugBreak, AND over [null, false] or [false, null] is false and over [true,
     * null] is null. An empty child list is undecided.
     */
    private Boolean evaluateComposite(EvalContext context) {
        if (valueType != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        List<Condition> children = (List<Condition>) value;
        if (children.size() < 1) {
            ApptimizeLogger.debugTagged(logTag, strings[62]);
            return null;
        }
        if (operator == Operator.AND) {
            Boolean ret = true;
            for (Condition condition : children) {
                if (condition == null) {
                    ret = null;
                    continue;
                }
                Boolean matched = condition.evaluate(context);
                if (matched == null) {
                    ret = null;
                    continue;
                }
                if (!matched) {
                    ret = false;
                    if (!debugBreak) {
                        break;
                    }
                }
            }
            return ret;
        } else if (operator == Operator.OR) {
            Boolean ret = false;
            for (Condition condition : children) {
                if (condition == null) {
                    ret = null;
                    continue;
                }
                Boolean matched = condition.evaluate(context);
                if (matched == null) {
                    ret = null;
                    continue;
                }
                if (matched) {
                    ret = true;
                    if (!debugBreak) {
                        break;
                    }
                }
            }
            return ret;
        } else if (operator == Operator.NOT) {
            // NOT requires exactly one child and negates only a decided result.
            if (children.size() == 1) {
                Condition child = children.get(0);
                if (child == null) {
                    return null;
                }
                Boolean result = child.evaluate(context);
                if (result == null) {
                    return null;
                }
                return !result;
            } else {
                ApptimizeLogger.error(logTag, strings[63]);
                return null;
            }
        } else if (operator == Operator.NOT_EXISTS || operator == Operator.EXISTS) {
            if (children.size() != 1) {
                ApptimizeLogger.error(logTag, strings[60] + operatorName(operator) + strings[61]);
                return null;
            }
            // EXISTS and NOT_EXISTS need exactly one child, which counts as present when it parsed
            // and evaluated to true or false; a null slot or an undecided result means absent, so
            // EXISTS gives false and NOT_EXISTS true.
            Condition existenceChild = children.get(0);
            if (existenceChild == null)
                return operator == Operator.NOT_EXISTS;
            Boolean childResult = existenceChild.evaluate(context);
            if (childResult == null)
                return operator == Operator.NOT_EXISTS;
            return operator != Operator.NOT_EXISTS;
        } else {
            return null;
        }
    }

    /**
     * A String operand is the key into the lookup; IS_DEFINED asks only whether the key exists,
     * while IS_NULL also counts a stored null or a failing getValue as null, so a defined key can
     * be both defined and null. The operator checks parse the operand as an operator name. A
     * missing or non-string operand, such as 5, makes IS_NULL, IS_UNDEFINED and
     * IS_UNKNOWN_OPERATOR true and their opposites false.
     */
    private Boolean evaluateLookup(Lookup lookup) {
        if (value != null && value instanceof String) {
            String key = (String)value;

            if (operator == Operator.IS_NULL) {
                return lookupValue(key, lookup) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return lookupValue(key, lookup) != null;
            } else if (operator == Operator.IS_DEFINED) {
                return hasValue(key, lookup);
            } else if (operator == Operator.IS_UNDEFINED) {
                return !hasValue(key, lookup);
            } else if (operator == Operator.IS_KNOWN_OPERATOR) {
                return parseOperator(key) != Operator.UNKNOWN;
            } else if (operator == Operator.IS_UNKNOWN_OPERATOR) {
                return parseOperator(key) == Operator.UNKNOWN;
            } else {
                ApptimizeLogger.warning(logTag, strings[8] + operatorName(operator));
                return null;
            }
        } else if (operator == Operator.IS_NULL || operator == Operator.IS_UNDEFINED || operator == Operator.IS_UNKNOWN_OPERATOR) {
            return true;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.IS_DEFINED || operator == Operator.IS_KNOWN_OPERATOR) {
            return false;
        } else {
            ApptimizeLogger.warning(logTag, strings[9] + operatorName(operator));
            return null;
        }
    }

    /**
     * Callers must ensure provider is non-null, as evaluate and describe do; a null attribute
     * triggers the provider's own logMissing, and other value types throw IllegalStateException.
     */
    private Object fetchValue(EvalContext context) {
        Object attrValue = null;
        if (valueType == ValueType.VALUE || valueType == ValueType.LIST
                || valueType == ValueType.MAP || valueType == ValueType.SET) {
            attrValue = provider.resolve(context);
            if (attrValue == null) {
                provider.logMissing();
            }
        } else {
            throw new IllegalStateException(strings[70]);
        }
        return attrValue;
    }

    private static Object lookupValue(String key, Lookup lookup) {
        // Checked first so getValue is only called for keys the lookup reports as present.
        if (!hasValue(key, lookup)) {
            return null;
        }
        try {
            Object attrValue = lookup.getValue(key);
            if (attrValue == null) {
                ApptimizeLogger.debugTagged(logTag, strings[7] + key);
            }
            return attrValue;
        } catch (RuntimeException e) {
            ApptimizeLogger.errorThrowable(logTag, strings[6] + key, e);
            ApptimizeLogger.debugTagged(logTag, strings[5] + key);
            return null;
        }
    }

    private static boolean hasValue(String key, Lookup lookup) {
        boolean hasValue = lookup.hasValue(key);
        if (!hasValue) {
            ApptimizeLogger.debugTagged(logTag, strings[31] + key + strings[30]);
        }
        return hasValue;
    }

    /**
     * UNKNOWN is logged but still returned, so parse and the operator checks in evaluateLookup can
     * act on it.
     */
    static Operator parseOperator(String name) {
        Operator ret = Operator.fromString(name);
        if (ret == Operator.UNKNOWN) {
            ApptimizeLogger.warningTagged(logTag, strings[69] + name + strings[68]);
        }
        return ret;
    }

    /**
     * Returns the enum's toString form, which toJson writes as the operator; the argument must be
     * non-null.
     */
    static String operatorName(Operator value) {
        if (value == Operator.UNKNOWN) {
            ApptimizeLogger.warning(logTag, strings[17] + value + strings[16]);
        }
        return value.toString();
    }

    /**
     * Any operator without a table entry, UNKNOWN included, becomes UNSUPPORTED with a warning.
     */
    static ValueType valueTypeFor(Operator operator) {
        if (typeByOperator.containsKey(operator)) {
            return typeByOperator.get(operator);
        }
        ApptimizeLogger.warning(logTag, strings[32] + operator + strings[33]);
        return ValueType.UNSUPPORTED;
    }

    private static String[] decodeAll(String[] encoded) {
        // The output array has the same length and order as the input, so table indices stay
        // valid.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        return decoded;
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        // XOR is its own inverse, so applying the same key twice restores the input; results are
        // interned so equal texts share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any Throwable is rethrown as is; callers write throw
        // sneakyThrow(x) only so the compiler sees each path end, since this method never returns.
        throw (T) thrown;
    }

    static {
        // Adding an operator needs an entry here plus matching branches in parse, toJson and
        // evaluate; without an entry it parses as UNSUPPORTED and always evaluates to null.
        typeByOperator.put(Operator.EQUALS, ValueType.VALUE);
        typeByOperator.put(Operator.NOT_EQUALS, ValueType.VALUE);
        typeByOperator.put(Operator.MATCHES_REGEX, ValueType.VALUE);
        typeByOperator.put(Operator.NOT_MATCHES_REGEX, ValueType.VALUE);
        typeByOperator.put(Operator.GREATER_THAN, ValueType.VALUE);
        typeByOperator.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.VALUE);
        typeByOperator.put(Operator.LESS_THAN, ValueType.VALUE);
        typeByOperator.put(Operator.LESS_THAN_OR_EQUAL, ValueType.VALUE);
        typeByOperator.put(Operator.IS_TRUE, ValueType.VALUE);

        // MAP_MATCHES is the only MAP operator, matching the operator check in parse and
        // evaluateMap.
        typeByOperator.put(Operator.MAP_MATCHES, ValueType.MAP);

        typeByOperator.put(Operator.IN_LIST, ValueType.LIST);
        typeByOperator.put(Operator.NOT_IN_LIST, ValueType.LIST);
        // INTERSECTS is the only SET operator, so the SET branch in parse always sees it.
        typeByOperator.put(Operator.INTERSECTS, ValueType.SET);

        // These operators take a list of child conditions as their operand.
        typeByOperator.put(Operator.AND, ValueType.COMPOSITE);
        typeByOperator.put(Operator.OR, ValueType.COMPOSITE);
        typeByOperator.put(Operator.NOT, ValueType.COMPOSITE);
        typeByOperator.put(Operator.NOT_EXISTS, ValueType.COMPOSITE);
        typeByOperator.put(Operator.EXISTS, ValueType.COMPOSITE);

        // These operators check the context's Lookup with the operand as key instead of using a
        // provider.
        typeByOperator.put(Operator.IS_NULL, ValueType.CONTEXT);
        typeByOperator.put(Operator.IS_NOT_NULL, ValueType.CONTEXT);
        typeByOperator.put(Operator.IS_DEFINED, ValueType.CONTEXT);
        typeByOperator.put(Operator.IS_UNDEFINED, ValueType.CONTEXT);
        typeByOperator.put(Operator.IS_KNOWN_OPERATOR, ValueType.CONTEXT);
        typeByOperator.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.CONTEXT);
    }
}
