// Stands in for ML Kit's TextRecognizerOptions (DEFAULT_OPTIONS, getLoggingLibraryName()): here the
// options name the Tesseract languages the recognizer reads.
package j1;

public final class a_2 {

    /** Default options: Czech and English receipts. */
    public static final a_2 c = new a_2("ces+eng");

    /** Tesseract's -l value. */
    public final String languages;

    private a_2(String languages) {
        this.languages = languages;
    }

    /** Name the recognizer's logger reports under. */
    public String b() {
        return "tesseract-ocr-" + languages;
    }
}
