package com.apptimize;

import org.json.JSONException;

/** Package access to the parts of an ApptimizeVar. */
final class VariableUtil {
    private VariableUtil() {
    }

    static <T> String getName(ApptimizeVar<T> var) {
        return var.name;
    }

    /** @return the registry key: variables are registered by name, then told apart by type */
    static <T> String getKey(ApptimizeVar<T> var) {
        return var.name;
    }

    /** @return the type name, as the metadata writes the type of a variable's values */
    static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    /** @return the fixed string a variable's value must equal; none for the variables made here */
    static <T> String getStaticDefaultString(ApptimizeVar<T> var) {
        return null;
    }

    static Object getJsonValue(ApptimizeVar<?> var) throws JSONException {
        return JsonUtil.toJsonValue(var.defaultValue);
    }
}
