// Stands in for androidx.core FontResourcesParserCompat.FontFamilyFilesResourceEntry (a parsed font family).
package n;

/**
 * Unlike the androidx class, it holds no font file entries.
 */
public final class f_2 {
}
