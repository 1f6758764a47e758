/*
 * Value key built from a name, two Class references and an argument count. equals and hashCode
 * both read all four fields, and null is allowed in each, so two keys built from the same four
 * values match as map keys.
 */
package com.apptimize;

class CacheKey
{
    private final String name;
    private final Class<?> typeId;
    private final Class<?> primitiveId;
    private final Integer argCount;

    public CacheKey(final String name, final Class<?> typeId, final Class<?> primitiveId, final Integer argCount)
    {
        this.name = name;
        this.typeId = typeId;
        this.primitiveId = primitiveId;
        this.argCount = argCount;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) return true;
        // Comparing with getClass rather than instanceof means an instance of a subclass never
        // equals a plain CacheKey.
        if (other == null || getClass() != other.getClass()) return false;

        final CacheKey otherKey = (CacheKey) other;

        // A field matches when both sides are null or equals returns true. Any mismatch ends the
        // check early.
        if (this.name != null ? !this.name.equals(otherKey.name) : otherKey.name != null) return false;
        if (this.typeId != null ? !this.typeId.equals(otherKey.typeId) : otherKey.typeId != null) return false;
        if (this.argCount != null ? !this.argCount.equals(otherKey.argCount) : otherKey.argCount != null) return false;

        return this.primitiveId != null ? this.primitiveId.equals(otherKey.primitiveId) : otherKey.primitiveId == null;
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies the hash so far by a different factor (31, 37, 41) before adding
        // the next field. With only name set and the other three null, the result is
        // name.hashCode() * 31 * 37 * 41.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (typeId != null ? typeId.hashCode() : 0);
        result = 37 * result + (primitiveId != null ? primitiveId.hashCode() : 0);
        result = 41 * result + (argCount != null ? argCount.hashCode() : 0);
        return result;
    }
}
