/*
 * Creates and versions the SQLite database holding scanned barcode items. onCreate builds one
 * table with id, title, barcode, symbology, quantity and time columns, plus an index on the
 * barcode column. When the stored version differs from DB_VERSION, onUpgrade drops the table and
 * recreates it empty.
 */
package com.alteza.barcodeclient;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "datasymbol_barcode.db";
	private static final int DB_VERSION = 2;
	static final String TABLE_NAME = "barcodes";
	/**
	 * The name _id is the one CursorAdapter classes look for; INTEGER PRIMARY KEY makes it the
	 * rowid alias.
	 */
	static final String FIELD_ID = "_id";
	static final String FIELD_TITLE = "title";
	static final String FIELD_BARCODE = "barcode";
	static final String FIELD_SYMBOLOGY = "symbology";
	static final String FIELD_QTY = "qty";
	static final String FIELD_TIME = "time";

	DBHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		String sSQL = "CREATE TABLE " + TABLE_NAME + " (" + 
				FIELD_ID + " INTEGER PRIMARY KEY" + 
				", " + FIELD_TITLE + " TEXT" +
				", " + FIELD_BARCODE + " TEXT NOT NULL" + 
				", " + FIELD_SYMBOLOGY + " INTEGER" +
				", " + FIELD_QTY + " REAL" + 
				", " + FIELD_TIME + " INTEGER" +
		");";
		sqLiteDatabase.execSQL(sSQL);

		// execSQL runs only one statement, so the index is created separately
		sSQL = "CREATE INDEX BARCODEIDX ON " + TABLE_NAME + " (" + FIELD_BARCODE + ");";
		sqLiteDatabase.execSQL(sSQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		// Dropping the table discards every stored item on an upgrade.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(sqLiteDatabase);
	}
}
