// STAND-IN: ProtocolLib API, only the members the project calls.
package com.comphenix.protocol.reflect;

import java.util.List;

/** The packet's fields of one type, in order, read and written in place. */
public class StructureModifier<T> {
    private final List<Object> fields;

    public StructureModifier(List<Object> fields) {
        this.fields = fields;
    }

    @SuppressWarnings("unchecked")
    public T read(int fieldIndex) {
        if (fieldIndex < 0 || fieldIndex >= fields.size()) throw new IllegalArgumentException("Field index out of bounds. (Index: " + fieldIndex + ", Size: " + fields.size() + ")");
        return (T) fields.get(fieldIndex);
    }

    public StructureModifier<T> write(int fieldIndex, T value) {
        if (fieldIndex < 0 || fieldIndex >= fields.size()) throw new IllegalArgumentException("Field index out of bounds. (Index: " + fieldIndex + ", Size: " + fields.size() + ")");
        fields.set(fieldIndex, value);
        return this;
    }

    public int size() {
        return fields.size();
    }
}
