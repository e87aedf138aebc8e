// Stands in for ML Kit's logger lookup (a logger per library name).
package K0;

public final class Z7 {

    private Z7() {
    }

    public static W7 a(String libraryName) {
        return new W7(libraryName);
    }
}
