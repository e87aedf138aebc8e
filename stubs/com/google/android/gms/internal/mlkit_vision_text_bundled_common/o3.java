// Stands in for the ML Kit bundled holder of the shared empty immutable collection.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class o3 {
    public static final m3 c = q3.f;
}
