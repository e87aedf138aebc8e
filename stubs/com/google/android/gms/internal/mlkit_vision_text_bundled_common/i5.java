// Stands in for the protobuf-lite size helper bundled in ML Kit (likely CodedOutputStream.computeUInt32SizeNoTag):
// bytes an unsigned varint takes.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class i5 {
    public static int b(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }
}
