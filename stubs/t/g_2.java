// Stands in for androidx.core FontsContractCompat.FontInfo: c is the weight, d whether it is italic.
package t;

/**
 * Unlike FontInfo, it carries no URI, TTC index or result code.
 */
public final class g_2 {
    public final int c;
    public final boolean d;

    public g_2(int weight, boolean italic) {
        this.c = weight;
        this.d = italic;
    }
}
