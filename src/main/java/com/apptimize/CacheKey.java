package com.apptimize;

class CacheKey
{
    private final String name___;
    private final Class<?> typeId___;
    private final Class<?> primitiveId___;
    private final Integer argCount___;

    public CacheKey(final String name, final Class<?> typeId, final Class<?> primitiveId, final Integer argCount)
    {
        name___ = name;
        typeId___ = typeId;
        primitiveId___ = primitiveId;
        argCount___ = argCount;
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        final CacheKey otherKey = (CacheKey) other;

        if (this.name___ != null ? !this.name___.equals(otherKey.name___) : otherKey.name___ != null) return false;
        if (this.typeId___ != null ? !this.typeId___.equals(otherKey.typeId___) : otherKey.typeId___ != null) return false;
        if (this.argCount___ != null ? !this.argCount___.equals(otherKey.argCount___) : otherKey.argCount___ != null) return false;

        return this.primitiveId___ != null ? this.primitiveId___.equals(otherKey.primitiveId___) : otherKey.primitiveId___ == null;
    }

    @Override
    public int hashCode()
    {
        int result = name___ != null ? name___.hashCode() : 0;
        result = 31 * result + (typeId___ != null ? typeId___.hashCode() : 0);
        result = 37 * result + (primitiveId___ != null ? primitiveId___.hashCode() : 0);
        result = 41 * result + (argCount___ != null ? argCount___.hashCode() : 0);
        return result;
    }
}
