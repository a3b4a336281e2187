/*
 * Turns a content, document or file Uri into a filesystem path, or null when none is found.
 * Document Uris from the external storage, downloads and media providers are mapped by their
 * document id. Other content Uris are queried for their _data column through queryDataPath, and
 * file Uris give their path directly. Any exception is reported and yields null.
 */
package com.ralsato.ghostlens.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.google.firebase.crash.FirebaseCrash;

public final class UriPathResolver
{
    @SuppressLint("NewApi")
    public static String resolveFilePath(Context context, Uri uri)
    {
        String result = null;

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri))
            {
                if("com.android.externalstorage.documents".equals(uri.getAuthority()))
                {
                    // Document ids here have the form type:relativePath, so primary:DCIM/a.jpg
                    // resolves to DCIM/a.jpg under the external storage directory; any other
                    // volume type leaves null.
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] splits = docId.split(":");
                    String type = splits[0];

                    if("primary".equalsIgnoreCase(type))
                    {
                        result = Environment.getExternalStorageDirectory() + "/" + splits[1];
                    }
                }
                else if("com.android.providers.downloads.documents".equals(uri.getAuthority()))
                {
                    String id = DocumentsContract.getDocumentId(uri);
                    // The document id must be a number; a non-numeric id throws, and the catch
                    // below turns that into null.
                    Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id).longValue());
                    result = UriPathResolver.queryDataPath(context, downloadUri, null, null);
                }
                else if("com.android.providers.media.documents".equals(uri.getAuthority()))
                {
                    String docId = DocumentsContract.getDocumentId(uri);
                    String[] splits = docId.split(":");
                    String type = splits[0];
                    // An id without a colon makes splits[1] throw, and the outer catch turns that
                    // into null.
                    String value = splits[1];
                    Uri typeUri = null;

                    if("image".equals(type))
                        typeUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    else if("video".equals(type))
                        typeUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    else if("audio".equals(type))
                        typeUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    // For image:42 the images table is queried with _id = 42; a type other than
                    // image, video or audio leaves typeUri null.
                    result = queryDataPath(context, typeUri, "_id=?", new String[]{value});
                }
            }
            else if("content".equalsIgnoreCase(uri.getScheme()))
            {
                result = queryDataPath(context, uri, null, null);
            }
            else if("file".equalsIgnoreCase(uri.getScheme()))
            {
                result = uri.getPath();
            }
        }
        catch(Exception e)
        {
            FirebaseCrash.report(e);
        }

        return result;
    }

    /**
     * Reads the _data column of the first matching row; returns null when there is no row, no such
     * column or the query throws.
     */
    private static String queryDataPath(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };

        try
        {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst())
            {
                final int column_index = cursor.getColumnIndex(column);
                if(column_index >= 0)
                    return cursor.getString(column_index);
            }
        }
        catch(Exception e)
        {
            FirebaseCrash.report(e);
        }
        finally
        {
            // The finally closes the cursor on every path, including the early return with a
            // value.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
