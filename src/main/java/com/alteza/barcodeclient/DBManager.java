/*
 * Stores scanned barcodes in the barcodes table of a SQLite database reached through DBHelper, and
 * exports them as a CSV file. Each method that reads or writes opens its own database handle and
 * closes it before returning; GetCursor is the exception and hands an open cursor back to the
 * caller. Rows are matched by barcode text rather than by a row id, so adding, updating, deleting
 * and looking up all key on the barcode string. SaveData passes the output of BuildData, one
 * quoted line per row, to SaveText, which writes it to a new timestamped file and returns that
 * file's URI.
 */
package com.alteza.barcodeclient;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class DBManager {

    private DBHelper dbh;
    private Context mContext;

    public DBManager(Context c) {
        mContext = c;
        dbh = new DBHelper(mContext);
    }

    /**
     * One barcodes row as read back by GetItem, with time in milliseconds since the epoch.
     */
    public class DBResult {
        String  sTitle;
        String  sBarcode;
        int     symID;
        double  qty;
        long    time;
    }

    /**
     * Passes the fields on to the four-argument AddItem and discards its boolean result. dbr.time
     * is not used, because the insert stamps the current time.
     */
    public void AddItem(DBResult dbr) {
        AddItem(dbr.sTitle, dbr.sBarcode, dbr.symID, dbr.qty);
    }

    public boolean AddItem(String sTitle, String sBarcode, int symID, double qty) {

        boolean _result;
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", sTitle);
            values.put("barcode", sBarcode);
            values.put("symbology", symID);
            values.put("qty", qty);
            // The time comes from the clock at write time, so both insert and update refresh it.
            // BuildData sorts on this column.
            values.put("time", System.currentTimeMillis());
            // The second argument names the column that SQLite sets to NULL if values were empty.
            // insert returns -1 on failure, which becomes false here.
            long lRes = db.insert("barcodes", "time", values);
            _result = (lRes != -1);

        } finally {
            db.close();
        }

        return (_result);
    }

    public boolean UpdateItem(String sTitle, String sBarcode, int symID, double qty, String oldBarcode) {

        boolean _result;
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("title", sTitle);
            values.put("barcode", sBarcode);
            values.put("symbology", symID);
            values.put("qty", qty);
            values.put("time", System.currentTimeMillis());

            // Matches on the old barcode, so the barcode itself can be changed. The result is true
            // only when exactly one row changed. Zero matches return false, and so do two rows
            // with the same barcode, even though both rows were updated.
            int nRes = db.update("barcodes",
                    values,
                    "barcode=?",
                    new String[] {oldBarcode});
            _result = (nRes == 1);

        } finally {
            db.close();
        }

        return (_result);
    }

    public void  DeleteItem (String sBarcode) {
        SQLiteDatabase db = dbh.getWritableDatabase();
        try {
            // Removes every row whose barcode equals sBarcode. Nothing is reported when no row
            // matches.
            db.delete("barcodes",
                    "barcode=?",
                    new String[] {sBarcode});
        } finally {
            db.close();
        }
    }

    public DBResult GetItem(String sBarcode) {

        DBResult _result = null;
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = null;
        try {

            c = db.query("barcodes",
                    null,
                    "barcode=?",
                    new String[]{sBarcode},
                    null,
                    null,
                    null
            );

            // With no match the method returns null, and the finally block still closes the cursor
            // and the database.
            if (c.getCount() < 1) // No barcode found
                return (_result);

            // Only the first matching row is read. Columns are taken by position 1 to 5, so this
            // depends on the column order that DBHelper sets up; position 0 is not read.
            c.moveToNext();
            _result = new DBResult();
            _result.sTitle          = c.getString (1);
            _result.sBarcode        = c.getString (2);
            _result.symID           = c.getInt    (3);
            _result.qty             = c.getDouble (4);
            _result.time            = c.getLong   (5);

        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        return (_result);
    }

    public Cursor GetCursor () {
        SQLiteDatabase db = dbh.getReadableDatabase();
        // The cursor is returned open and the database is not closed here, so the caller owns the
        // cursor and must close it.
        return (db.query("barcodes", null, null, null, null, null, null));
    }

    public Uri SaveData() {

        String sData = BuildData().toString();
        return (SaveText (sData));
    }

    public Uri SaveText (String txt) {
        // The folder sits at the top of external storage. If it is missing and cannot be created,
        // no file is written and null is returned.
        File file = null, historyRoot = new File(Environment.getExternalStorageDirectory(), "DataSymbolDecoder");
        Uri result = null;
        if (historyRoot.exists() || historyRoot.mkdirs()) {
            // The millisecond stamp in the name sends each export to a new file instead of
            // overwriting the last one.
            file = new File(historyRoot, "barcodes-" + System.currentTimeMillis() + ".csv");
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
                writer.write (txt);
                // The URI is set only after the write succeeded. An IOException, also from the
                // close that writes out the buffered text, leaves result null.
                result = Uri.parse("file://" + file.getAbsolutePath());
            } catch (IOException e) {
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    result = null;
                }
            }
        }

        return (result);
    }

    /**
     * Builds one CRLF-terminated line per row, newest first: barcode, title, type name, qty, each
     * in double quotes, a quote inside doubled. For example, barcode 123, title Box and qty 2 give
     * "123","Box","<type name>","2.0".
     */
    CharSequence BuildData () {

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor c = null;
        StringBuilder barcodeText = new StringBuilder (1000);
        try {
            c = db.query ("barcodes", null, null, null, null, null, "time DESC");
            while (c.moveToNext()) {
                barcodeText.append('\"');
                // Column 2 is the barcode and column 1 the title, the same positions GetItem
                // reads.
                barcodeText.append(c.getString (2).replace("\"", "\"\""));
                barcodeText.append("\",\"");
                barcodeText.append(c.getString (1).replace("\"", "\"\""));
                barcodeText.append("\",\"");
                barcodeText.append(Helper.GetBarcodeTypeString(c.getInt(3)));
                barcodeText.append("\",\"");
                barcodeText.append(c.getString (4));
                barcodeText.append('\"');
                barcodeText.append("\r\n");
            }
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        return (barcodeText);

    }

    /**
     * These hand outside code a database handle directly. Unlike the methods above, nothing here
     * closes it.
     */
    public SQLiteDatabase getReadableDatabase() {
        return dbh != null ? dbh.getReadableDatabase() : null ;
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbh != null ? dbh.getWritableDatabase() : null ;
    }
}
