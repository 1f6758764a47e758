/*
 * Hands out shared EventRecord instances per combination of reflection string, value type, key
 * type and optional index. They are cached in a BoundedCache created with size 10000, so repeated
 * requests for the same combination reuse one record.
 */
package com.apptimize;

public class ReflectionRefFactory {
    private static final BoundedCache<CacheKey, EventRecord> cache;
    private static final String[] strings;
    static {
        final String[] encoded = { "", "" };
        final String[] decoded = new String[encoded.length];
        for (int ii = 0; ii < encoded.length; ++ii) {
            char[] array = encoded[ii].toCharArray();
            for (int cursor = 0; cursor < array.length; ++cursor) {
                array[cursor] ^= (cursor % 5 == 0 ? 0x5d : cursor % 5 == 1 ? 0x69 : cursor % 5 == 2 ? 0x29 : cursor % 5 == 3 ? 0xf : 0x2b);
            }
            decoded[ii] = new String(array).intern();
        }
        strings = decoded;
        cache = new BoundedCache<CacheKey, EventRecord>(10000);
    }

    public static EventRecord getOrCreate(String reflectionValue, Class<?> injectableValueType, Class<?> injectionKeyType) {
        // Delegates with a null index, so these records are cached apart from any indexed record
        // for the same types.
        return getOrCreateIndexed(reflectionValue, injectableValueType, injectionKeyType, null);
    }

    public static EventRecord getOrCreateIndexed(String reflectionValue, Class<?> injectableValueType, Class<?> injectionKeyType, Integer injectionIndex) {
        // Only the string and the value type are required. The key type and index may be null.
        if (reflectionValue== null) throw new IllegalStateException(strings[0]);
        if (injectableValueType == null) throw new IllegalStateException(strings[1]);
        final CacheKey key = new CacheKey(reflectionValue, injectableValueType, injectionKeyType, injectionIndex);
        EventRecord ref = cache.get(key);
        // On a miss, a new record is built from the same four values and stored under the key.
        if (ref == null) {
            ref = new EventRecord(new ClassNameMap(reflectionValue, injectableValueType, injectionKeyType, injectionIndex));
            cache.put(key, ref);
        }
        return ref;
    }
}
