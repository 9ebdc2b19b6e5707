/*
 * Gives other components read and delete access to the single DBHelper table through the
 * content-provider interface. Query and delete pass the caller's selection, arguments and sort
 * order straight to that table and never look at the uri; insert, update and getType return null,
 * 0 and null without touching the database.
 */
package com.alteza.barcodeclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Read and delete access to DBHelper's barcode table for BarcodeListActivity.
 */
public class BarcodeContentProvider extends ContentProvider
{
	/**
	 * Authority plus table name; this is the uri that callers hand to the content resolver to
	 * reach this provider.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.alteza.barcodeclient.BarcodeContentProvider/" + DBHelper.TABLE_NAME);

	private DBHelper dbh;

	@Override
	public boolean onCreate()
	{
		// The helper is built once per provider instance, and both query and delete obtain their
		// database from it on every call.
		dbh = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Grouping and having are always null, so a caller can only filter, project and sort.
		return dbh.getReadableDatabase().query(DBHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Returns the number of rows that were deleted.
		return dbh.getWritableDatabase().delete(DBHelper.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
