// Stands in for androidx.profileinstaller DexProfileData (package-private there; type only).
package app.gps;

public final class ProfileSection {
}
