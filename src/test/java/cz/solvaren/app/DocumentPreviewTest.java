package cz.solvaren.app;

import static cz.solvaren.app.MainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.webkit.WebView;

import app.bridge.NativeDocumentBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Document preview, printing, PDF sharing through PdfShareProvider, and the app update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentPreviewTest.RecordingPrintManager.class, DocumentPreviewTest.HostPdfDocument.class})
public class DocumentPreviewTest {

    /** Robolectric has no print service: this records the jobs the activity hands to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so the test can read it after the activity has used the shadow. It holds job
         * names in call order and outlives each test, so a test that counts jobs must clear it
         * first.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No PrintJob is returned; only the recorded name is checked.
            return null;
        }
    }

    /**
     * Robolectric's PdfDocument has no native side (a new document is already closed), so the
     * host renders: pages get a bitmap canvas and writeTo writes a small PDF naming the page count.
     */
    @Implements(PdfDocument.class)
    public static class HostPdfDocument {
        /**
         * Finished pages of this document; a document written before any finishPage reports zero.
         */
        int pages;

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // A real ARGB_8888 bitmap sized from the page info backs the canvas, so drawing calls
            // work; a 100x200 page allocates 100*200*4 = 80,000 bytes.
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Page has no public constructor, so it is built reflectively from the canvas and the
            // page info.
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ReflectionHelpers.ClassParameter.from(Canvas.class, canvas),
                ReflectionHelpers.ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // Only counted: what was drawn is discarded, so tests can check the page count but not
            // the content.
            pages++;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            // A PDF header, a comment carrying the page count, and an end marker. One finished
            // page yields the "% pages 1" prefix the share check reads back.
            out.write(("%PDF-1.4\n% pages " + pages + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * The empty body replaces the real close, since nothing native was opened.
         */
        @Implementation
        protected void close() {
        }
    }

    /** J12: preview with its own bridge; print, share as PDF and close from the page. */
    @Test public void previewPrintShareAndClose() throws Exception {
        // The job list survives earlier tests, and the index and whole-list checks below need it
        // empty at the start.
        RecordingPrintManager.jobs.clear();
        MainActivity activity = MainActivityTest.start();
        String html = "<html><body><h1>Faktura 2024-7</h1></body></html>";
        // The main bridge opens a dialog with its own WebView. The activity keeps both in fields,
        // which become null on close.
        activity.bridge.openDocumentPreview(html, "Faktura 2024-7");
        Dialog dialog = activity.fullscreenDialog;
        WebView preview = activity.fullscreenWebView;
        assertTrue(dialog.isShowing());
        // The preview gets the HTML unchanged through loadDataWithBaseURL.
        assertEquals(html, shadowOf(preview).getLastLoadDataWithBaseURL().data);
        // The preview registers its own bridge under the same interface name as the main page,
        // bound to the preview WebView and not the main one.
        NativeDocumentBridge page = (NativeDocumentBridge) shadowOf(preview).getJavascriptInterface("SolvaRenNative");
        assertEquals(preview, page.webView);

        // Printing from either bridge hands the given title to the print manager as the job name,
        // one job per call.
        page.printCurrentDocument("Faktura 2024-7");
        assertEquals("[Faktura 2024-7]", RecordingPrintManager.jobs.toString());
        activity.bridge.printCurrentDocument("Přehled");
        assertEquals("Přehled", RecordingPrintManager.jobs.get(1));

        // Sharing answers with a toast at once. The chooser appears only after idle lets the
        // queued PDF work run.
        page.shareCurrentDocument("Výkaz práce 07/2024");
        assertEquals("Připravuji PDF ke sdílení…", ShadowToast.getTextOfLatestToast());
        idle(100);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The name in the URI keeps spaces and accented letters, percent-encoded, but the title's
        // slash becomes an underscore, so a title cannot add a path level.
        assertEquals("content://cz.solvaren.app.pdfshare/V%C3%BDkaz%20pr%C3%A1ce%2007_2024.pdf", stream.toString());
        // The read grant lets the app picked in the chooser open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file sits under cache/shared-pdf with the same rewritten name, and its content shows
        // one page rendered through HostPdfDocument.
        File pdf = new File(activity.getCacheDir(), "shared-pdf/Výkaz práce 07_2024.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII).startsWith("%PDF-1.4\n% pages 1"));

        // Closing from the preview's own bridge dismisses the dialog, clears both fields and
        // destroys the preview WebView; the checks wait for an idle first.
        page.closeDocumentPreview();
        idle(10);
        assertFalse(dialog.isShowing());
        assertNull(activity.fullscreenDialog);
        assertNull(activity.fullscreenWebView);
        assertTrue(shadowOf(preview).wasDestroyCalled());

        // shareDocumentPdf: the preview prints once when loaded; the main bridge closes it.
        activity.bridge.shareDocumentPdf(html, "Výkaz");
        WebView second = activity.fullscreenWebView;
        // onPageFinished fires twice, yet the job list gains only one entry, so a repeated load
        // report does not print again.
        shadowOf(second).getWebViewClient().onPageFinished(second, "https://portal.example/app/");
        shadowOf(second).getWebViewClient().onPageFinished(second, "https://portal.example/app/");
        idle(300);
        assertEquals("[Faktura 2024-7, Přehled, Výkaz]", RecordingPrintManager.jobs.toString());
        // This time the main page's bridge closes the preview, and the dialog field clears the
        // same way.
        activity.bridge.closeDocumentPreview();
        idle(10);
        assertNull(activity.fullscreenDialog);
    }

    /** C12: a PDF in cache/shared-pdf is served with its name and size. */
    @Test public void providerServesSharedPdf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "shared-pdf");
        // The provider serves only this folder, so the fixture goes there directly, with a space
        // in its name to test decoding.
        dir.mkdirs();
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(dir, "Faktura 7.pdf").toPath(), pdf);
        // %20 in the path decodes to the space of the stored name.
        Uri uri = Uri.parse("content://cz.solvaren.app.pdfshare/Faktura%207.pdf");
        // One row comes back with the display name and the file's byte count; the fixture is 15
        // bytes (8 + 1 + 5 + 1).
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Faktura 7.pdf", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", app.getContentResolver().getType(uri));
        // openFile is called on a provider instance set up for the authority, bypassing the
        // resolver.
        PdfShareProvider provider = Robolectric.setupContentProvider(PdfShareProvider.class, "cz.solvaren.app.pdfshare");
        try (ParcelFileDescriptor fd = provider.openFile(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // Read mode returns exactly the stored bytes.
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    /** C12 refusals: bad names, paths outside the folder, missing files, directories, writes. */
    @Test public void providerRefusals() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "shared-pdf");
        // A subdirectory, a real file inside the folder and a file one level above it all exist,
        // so each refusal has a real target.
        new File(dir, "sub").mkdirs();
        Files.write(new File(dir, "ok.pdf").toPath(), new byte[]{1});
        Files.write(new File(app.getCacheDir(), "secret.pdf").toPath(), new byte[]{2});
        PdfShareProvider provider = Robolectric.setupContentProvider(PdfShareProvider.class, "cz.solvaren.app.pdfshare");
        String base = "content://cz.solvaren.app.pdfshare/";
        // Cases: an encoded slash climbing to the parent's file, a bare parent reference, an
        // encoded backslash, a missing name, a directory, write mode on a valid file, and an empty
        // path. Each must end in FileNotFoundException.
        String[][] refused = {
            {"..%2Fsecret.pdf", "r"}, {"..", "r"}, {"a%5Cb.pdf", "r"}, {"missing.pdf", "r"}, {"sub", "r"}, {"ok.pdf", "w"}, {"", "r"},
        };
        for (String[] c : refused) {
            try {
                // close() runs only if openFile returned, and then fail names the case that was
                // served.
                provider.openFile(Uri.parse(base + c[0]), c[1]).close();
                fail("served " + c[0] + " " + c[1]);
            } catch (FileNotFoundException expected) {
            }
        }
        // A query for the path that leaves the folder gives null rather than a row.
        assertNull(provider.query(Uri.parse(base + "..%2Fsecret.pdf"), null, null, null, null));
    }

    /** J2: an update URL waits for the install permission, downloads, then opens the installer. */
    @Test public void startAppUpdateDownloadsAndInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Install permission starts off, so an accepted update has to wait in pendingUpdateUrl.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        TestHost.start();
        // The controller is kept so that pause and resume can be driven later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // This URL is refused. Nothing is pending, and the next started activity checked below is
        // the settings screen, so nothing was launched for it.
        activity.bridge.startAppUpdate("https://evil.example/x.apk");
        assertNull(activity.pendingUpdateUrl);
        String url = "https://app.example/releases/solvaren-1.8.04.apk";
        // An accepted URL without permission opens the per-package unknown-sources settings screen
        // and is kept for later.
        activity.bridge.startAppUpdate(url);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:cz.solvaren.app", settings.getDataString());
        assertEquals(url, activity.pendingUpdateUrl);

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // After permission is granted, the resume starts the kept download and clears the field.
        controller.pause().resume();
        assertNull(activity.pendingUpdateUrl);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request reached the download manager, so the refused URL never did.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        // The request is marked successful, and the completion broadcast carries id 0 to match the
        // request at index 0.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle(10);
        // The installer is started from the application context, so it is read from the
        // application's shadow. Its data is a content URI with a read grant, not a file path.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
