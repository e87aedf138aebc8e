/*
 * Value class with final fields for a text recognition outcome: a status, a text parcel, line box
 * parcels and a flag telling whether it came from a cold call. equals, hashCode and toString each
 * use all four fields in that order. fromStatus builds a result from a status alone, with the
 * other fields taken from q3.f, an empty string and false.
 */
package vision;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.c4;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.m3;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.o3;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.q3;

public final class VkpResults {

    public final boolean fromColdCall;
    public final q3 lineBoxParcels;
    public final VkpStatus status;
    public final c4 textParcel;

    public VkpResults(VkpStatus status, c4 textParcel, q3 lineBoxParcels, boolean fromColdCall) {
        this.status = status;
        this.textParcel = textParcel;
        // A null lineBoxParcels is rejected; status and textParcel must also be non-null for
        // equals, hashCode and toString, which call methods on them.
        if (lineBoxParcels == null) {
            throw new NullPointerException("Null lineBoxParcels");
        } else {
            this.lineBoxParcels = lineBoxParcels;
            this.fromColdCall = fromColdCall;
        }
    }

    public static VkpResults fromStatus(VkpStatus vkpStatus) {
        m3 sharedInstance = o3.c;
        q3 emptyParcels = q3.f;
        // The same q3.f instance is passed both into the new c4 and as lineBoxParcels.
        return new VkpResults(vkpStatus, new c4("", emptyParcels), emptyParcels, false);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof VkpResults) {
            VkpResults vkpResults = (VkpResults) obj;
            // Status and parcels compare with equals and the flag by value; the class is final, so
            // instanceof only admits this exact type.
            return this.status.equals(vkpResults.status) && this.textParcel.equals(vkpResults.textParcel) && this.lineBoxParcels.equals(vkpResults.lineBoxParcels) && this.fromColdCall == vkpResults.fromColdCall;
        }
        return false;
    }

    public final int hashCode() {
        // Each field's hash is xor-ed in after multiplying by 1000003, in field order, with 1231
        // or 1237 for the flag as Boolean.hashCode uses; int overflow simply wraps.
        int hashCode = (((this.status.hashCode() ^ 1000003) * 1000003) ^ this.textParcel.hashCode()) * 1000003;
        return ((hashCode ^ this.lineBoxParcels.hashCode()) * 1000003) ^ (this.fromColdCall ? 1231 : 1237);
    }

    public final String toString() {
        String vkpStatus = this.status.toString();
        String textParcelText = this.textParcel.toString();
        String lineBoxText = this.lineBoxParcels.toString();
        boolean coldCall = this.fromColdCall;
        // The initial capacity is an estimate of the variable strings' lengths plus 67;
        // StringBuilder grows if the result is longer.
        StringBuilder sb = new StringBuilder(vkpStatus.length() + 67 + textParcelText.length() + lineBoxText.length());
        sb.append("VkpResults{status=");
        sb.append(vkpStatus);
        sb.append(", textParcel=");
        sb.append(textParcelText);
        sb.append(", lineBoxParcels=");
        sb.append(lineBoxText);
        sb.append(", fromColdCall=");
        sb.append(coldCall);
        sb.append("}");
        return sb.toString();
    }
}
