// Stands in for the androidx.core TypefaceCompatBase style-extractor lambda (merged class; the int picks it).
package t0;

public final class g_2 {
    public final int kind;

    public g_2(int kind) {
        this.kind = kind;
    }
}
