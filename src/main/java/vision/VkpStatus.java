/*
 * Value class pairing an int exception type with an i3 value; equals, hashCode and toString are
 * built from both fields in that order.
 */
package vision;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.i3;

public final class VkpStatus {
  public final int exceptionType;
  public final i3 remoteException;

  public VkpStatus(int exceptionType, i3 remoteException) {
    this.exceptionType = exceptionType;
    this.remoteException = remoteException;
  }

  public final boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // remoteException must be non-null for equals, hashCode and toString, which call its methods.
    return obj instanceof VkpStatus && this.exceptionType == ((VkpStatus) obj).exceptionType && this.remoteException.equals(((VkpStatus) obj).remoteException);
  }

  public final int hashCode() {
    // Example: with exceptionType 0 the left side is 1000003 * 1000003, which overflows and wraps
    // in int arithmetic before the xor with the i3 hash.
    return ((this.exceptionType ^ 1000003) * 1000003) ^ this.remoteException.hashCode();
  }

  public final String toString() {
    String remoteException = this.remoteException.toString();
    int i = this.exceptionType;
    int length = remoteException.length();
    StringBuilder sb = new StringBuilder(length + 52);
    sb.append("VkpStatus{exceptionType=");
    sb.append(i);
    sb.append(", remoteException=");
    sb.append(remoteException);
    sb.append("}");
    return sb.toString();
  }
}
