// Stands in for the ML Kit remote-exception parcel a VisionKit status carries (type only).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class i3 {
}
