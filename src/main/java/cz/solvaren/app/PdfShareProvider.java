/*
 * Content provider that exposes files from the app cache's shared-pdf folder under the authority
 * of the package name plus ".pdfshare". buildShareUri produces content URIs whose only path
 * segment is the file name. openFile and query map that segment back to a file through
 * resolveSharedFile, which rejects separators and any canonical path outside the folder. Writes
 * are refused: insert throws, while delete and update report zero rows.
 */
package cz.solvaren.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider that serves only PDF files from the app-private cache/shared-pdf directory.
 */
public class PdfShareProvider extends ContentProvider {
  /**
   * Only the file name goes into the URI, so the file must sit directly in cache/shared-pdf for
   * resolveSharedFile to find it; the authority has to match the one the provider is registered
   * under.
   */
  public static Uri buildShareUri(MainActivity activity, File file) {
    String authority = activity.getPackageName() + ".pdfshare";
    return new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority)
        .appendPath(file.getName())
        .build();
  }

  @Override
  public final boolean onCreate() {
    // Nothing needs setting up here; the context is fetched per request in resolveSharedFile.
    return true;
  }

  @Override
  public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // A null mode is treated as a read; any mode other than "r", such as "w" or "rw", is refused.
    if (mode != null && !"r".equals(mode)) throw new FileNotFoundException("Read only");
    File file = resolveSharedFile(uri);
    // Both a missing file and a directory fail here.
    if (!file.isFile()) throw new FileNotFoundException("PDF not found");
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    File file;
    try {
      file = resolveSharedFile(uri);
    } catch (FileNotFoundException e) {
      // An invalid name yields a null cursor rather than an exception.
      return null;
    }
    // With no projection, callers get the display name and size; requested columns the provider
    // does not know get null values.
    String[] columns = projection == null || projection.length <= 0
        ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
        : projection;
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String column : columns) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
      else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
      else row.add(null);
    }
    return cursor;
  }

  @Override
  public final String getType(Uri uri) {
    // Every URI reports the PDF type without the file being checked.
    return "application/pdf";
  }

  @Override
  public final Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Read only");
  }

  @Override
  public final int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

  public final File resolveSharedFile(Uri uri) throws FileNotFoundException {
    Context context = getContext();
    if (context == null) throw new FileNotFoundException("No context");
    String name = uri == null ? null : uri.getLastPathSegment();
    // Rejecting both separator characters keeps the name to a single path segment.
    if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) {
      throw new FileNotFoundException("Invalid PDF name");
    }
    File root = new File(context.getCacheDir(), "shared-pdf");
    File file = new File(root, name);
    try {
      // The trailing separator makes the prefix test strict: a name of ".." canonicalizes to the
      // cache directory itself, which lacks the "shared-pdf/" prefix and is refused, and a symlink
      // inside the folder that resolves elsewhere is refused too.
      String rootPath = root.getCanonicalPath() + File.separator;
      String filePath = file.getCanonicalPath();
      if (!filePath.startsWith(rootPath)) throw new FileNotFoundException("Invalid PDF path");
    } catch (IOException e) {
      throw new FileNotFoundException("Invalid PDF path");
    }
    return file;
  }
}
