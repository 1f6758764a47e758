package com.apptimize;

/**
 * The name a dynamic variable is shown under on the dashboard.
 */
final class VariableNameParser {
    private VariableNameParser() {
    }

    static String normalize(String name) {
        return name == null ? "" : name;
    }
}
