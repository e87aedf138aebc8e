// Stands in for the immutable collection base type bundled in ML Kit (Guava-like ImmutableCollection).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.AbstractList;

public abstract class m3 extends AbstractList<Object> {
}
