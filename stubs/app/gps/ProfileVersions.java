// Stands in for androidx.profileinstaller ProfileVersion (package-private there): the profile version
// bytes ART expects per SDK (O 005, O MR1 009, P-R 010, S-T 015).
package app.gps;

public final class ProfileVersions {
    public static final byte[] FOR_SDK_26 = {'0', '0', '5', '\0'};
    public static final byte[] FOR_SDK_27 = {'0', '0', '9', '\0'};
    public static final byte[] FOR_SDK_28 = {'0', '1', '0', '\0'};
    public static final byte[] FOR_SDK_31 = {'0', '1', '5', '\0'};
}
