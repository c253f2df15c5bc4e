/*
 * A provider whose only working call is openFile. It joins the URI's path onto KcAppApplication's
 * app file path and opens that file read only, whatever mode was asked for. query and getType
 * return null, insert returns null, and delete and update report zero rows.
 */
package com.lannorio.KcApp.command;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lannorio.KcApp.KcAppApplication;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files under wwwroot, read only: content://AUTHORITY/path is wwwroot/path (notification
 * sounds).
 */
public class FileContentProvider extends ContentProvider {
    public static final String FILE_CONTENT_PROVIDER_AUTHORITIES = "com.lannorio.KcApp.FileContentProvider";

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(KcAppApplication.getInstance().getAppFilePath(), uri.getPath());
        // The mode argument is ignored, so a request to write still gets a read-only descriptor.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
