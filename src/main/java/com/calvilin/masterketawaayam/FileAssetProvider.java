/*
 * Serves files packaged in the app's assets to other apps through content URIs, using the URI path
 * without its leading slash as the asset name. The open methods return an asset file descriptor
 * from the AssetManager set in onCreate. The query method reports one row holding the name, the
 * size when it is known, the MIME type and a data column. Every URI is reported as image/jpeg.
 */
package com.calvilin.masterketawaayam;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
  /**
   * Set once in onCreate and read by the open and query methods, so those depend on onCreate
   * having run first.
   */
  private AssetManager assetManager;

  @Override
  public boolean onCreate() {
    assetManager = getContext().getAssets();
    return true;
  }


  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) {
    return null;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    // Drops the leading slash, so a URI path "/pics/a.jpg" becomes the asset name "pics/a.jpg" for
    // openFd.
    path = path.substring(1);
    if (path == null) {
      throw new FileNotFoundException(buildFileErrorMessage(uri));
    }
    try {
      // A failure to open the asset is raised as FileNotFoundException with a localized message.
      return assetManager.openFd(path);
    } catch (IOException e) {
      throw new FileNotFoundException(buildFileErrorMessage(uri));
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder) {

    String path = uri.getPath();
    path = path.substring(1);
    // Stays 0 when the asset can't be opened, and a length of 0 also leaves the SIZE column out of
    // the cursor below.
    long length = 0;
    if (path != null) {
      try {
        AssetFileDescriptor afd = assetManager.openFd(path);
        if (afd != null) {
          length = afd.getLength();
          // The descriptor is opened only to read the length, then closed.
          afd.close();
        }
      } catch (IOException e) {
      }
    }

    String pro[];
    if (length == 0){
      pro = new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
    } else {
      pro = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
    }

    MatrixCursor cursor = new MatrixCursor(pro);
    if (length == 0){
      // The name and data columns both take the last path segment, e.g. "a.jpg" for
      // ".../pics/a.jpg".
      cursor.addRow(new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
    } else {
      cursor.addRow(new Object[] {uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment()});
    }

    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
    String path = uri.getPath();
    path = path.substring(1);
    if (path == null) {
      throw new FileNotFoundException(buildFileErrorMessage(uri));
    }
    try {
      // Uses the same lookup as openAssetFile, so the requested mimeType and opts don't change
      // which asset is returned.
      return assetManager.openFd(path);
    } catch (IOException e) {
      throw new FileNotFoundException(buildFileErrorMessage(uri));
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues contentValues) {
    return null;
  }

  @Override
  public int delete(Uri uri, String s, String[] strings) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
    return 0;
  }

  private static String buildFileErrorMessage(Uri uri) {
    // Formats the URI into the unable_to_open_file string resource through the application
    // singleton.
    return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
  }
}
