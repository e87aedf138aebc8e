// Stands in for ML Kit's text parcel: the recognised text and its block parcels.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class c4 {
    public final String a;
    public final q3 b;

    public c4(String text, q3 blocks) {
        this.a = text;
        this.b = blocks;
    }
}
