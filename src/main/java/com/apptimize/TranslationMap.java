/*
 * HashMap from String to String that adds only a serialVersionUID, for stable serialization.
 */
package com.apptimize;

import java.util.HashMap;

/** Names that StringTranslator replaces, and their replacements; a name not in it stays as it is. */
final class TranslationMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
