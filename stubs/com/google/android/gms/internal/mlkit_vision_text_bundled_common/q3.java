// Stands in for the immutable list bundled in ML Kit (Guava-like ImmutableList); f is the shared empty list.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class q3 extends m3 {
    public static final q3 f = new q3(new Object[0]);
    private final Object[] items;

    private q3(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
