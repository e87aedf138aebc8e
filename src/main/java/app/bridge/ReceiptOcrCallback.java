/*
 * Reports the text recognised on one receipt page to NativeBridge.sendReceiptOcrResult, keyed by
 * the page name. On failure it sends empty text, the "ocr_failed" code and false. On success it
 * sends the result's text, an empty code and true.
 */
package app.bridge;

import android.graphics.Bitmap;

/**
 * Callback for one OCR page. It owns the bitmap and recycles it after reporting either outcome, so
 * callers must not use the bitmap afterwards.
 */
public final class ReceiptOcrCallback implements O0.c,
        O0.b_2 {
    public final NativeBridge owner;
    public final String pageName;
    public final Bitmap bitmap;
    public ReceiptOcrCallback(NativeBridge owner, String pageName, Bitmap bitmap) {
    super();
        this.owner = owner;
        this.pageName = pageName;
        this.bitmap = bitmap;
    }
    @Override public void b(Exception e) {
        Bitmap b = bitmap;
        owner.sendReceiptOcrResult(pageName, "", "ocr_failed", false);
        // The bitmap is recycled only after the result has been sent, and an exception from
        // recycle is ignored so it cannot undo the report.
        try { b.recycle(); } catch (Exception ignored) {}
    }
    @Override public void j(Object resultObject) {
        Bitmap b = bitmap;
        // The result arrives untyped, and its text is read from field a after the cast.
        g1.e_2 result = (g1.e_2) resultObject;
        // A null result is still reported as success, with empty text.
        owner.sendReceiptOcrResult(pageName, result == null ? "" : String.valueOf(result.a), "", true);
        try { b.recycle(); } catch (Exception ignored) {}
    }
}
