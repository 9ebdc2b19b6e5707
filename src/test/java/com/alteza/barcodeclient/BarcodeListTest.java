/*
 * Tests the barcode list screen: adding, sending, deleting, clearing and editing rows stored
 * through DBManager. OpenList adds two items and opens the list from the scanner menu. Row reads a
 * row's barcode, title and quantity as "barcode|title|qty", and LongPress picks an item from a
 * row's context menu. Position 0 of the list is an extra row that is not an item and survives
 * clearing, so items start at position 1.
 */
package com.alteza.barcodeclient;

import static com.alteza.barcodeclient.ScannerTest.Message;
import static com.alteza.barcodeclient.ScannerTest.Text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.alteza.barcodereader.BarcodeReaderWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BarcodeListTest
{
	static void Yes()
	{
		// These confirmation dialogs accept with their neutral button; idling then runs whatever
		// the confirmation posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BarcodeListActivity OpenList() throws Exception
	{
		DataSymbolDecoder s = Phone.Start();
		DataSymbolDecoder.dbm.AddItem("Cup", "111", BarcodeReaderWrapper.ST_CODE128, 1);
		// Keeps the two AddItem calls apart in time.
		Thread.sleep(5);
		DataSymbolDecoder.dbm.AddItem("Pen", "222", BarcodeReaderWrapper.ST_EAN13, 3);
		shadowOf(s).clickMenuItem(R.id.barcodelistid);
		return (BarcodeListActivity) Phone.Open();
	}

	static String Row(ListView lv, int position)
	{
		// The adapter builds the row view so that its three text fields can be read the way they
		// are shown.
		android.view.View v = lv.getAdapter().getView(position, null, lv);
		return ((android.widget.TextView) v.findViewById(R.id.barcode)).getText() + "|" + ((android.widget.TextView) v.findViewById(R.id.title)).getText()
				+ "|" + ((android.widget.TextView) v.findViewById(R.id.qty)).getText();
	}

	static void LongPress(BarcodeListActivity list, int position, int item)
	{
		ListView lv = list.getListView();
		// Context item 0 edits and item 1 deletes, as these tests use them.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, lv.getItemIdAtPosition(position));
		list.onContextItemSelected(new RoboMenuItem(item));
	}

	@Test
	public void ListAddSendDeleteClear() throws Exception
	{
		BarcodeListActivity list = OpenList();
		ListView lv = list.getListView();
		// Two items plus the extra row at position 0.
		assertEquals(3, lv.getCount());
		assertEquals("111|Cup|1", Row(lv, 1));
		assertEquals("222|Pen|3", Row(lv, 2));

		shadowOf(list).clickMenuItem(R.id.addid);
		BarcodeEditActivity e = (BarcodeEditActivity) Phone.Open();
		((EditText) e.findViewById(R.id.editTextBarcode)).setText("555");
		((EditText) e.findViewById(R.id.editTextTitle)).setText("Box");
		((EditText) e.findViewById(R.id.editTextQty)).setText("2");
		e.findViewById(R.id.buttonSave).performClick();
		Phone.Back();
		assertEquals(4, lv.getCount());
		assertEquals("555|Box|2", Row(lv, 3));

		shadowOf(list).clickMenuItem(R.id.sendid);
		Yes();
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/csv", send.getType());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Each field is quoted and each line ends in CRLF. The type is written as its name, such
		// as "Code 128", and rows are listed newest first, the reverse of the list order.
		assertEquals("\"555\",\"Box\",\"Code 128\",\"2\"\r\n\"222\",\"Pen\",\"EAN-13\",\"3\"\r\n\"111\",\"Cup\",\"Code 128\",\"1\"\r\n",
				new String(Files.readAllBytes(Paths.get(file.getPath())), "UTF-8"));

		// Deleting Cup at position 1 moves Pen up to take its place.
		LongPress(list, 1, 1);
		Yes();
		assertEquals(3, lv.getCount());
		assertEquals("222|Pen|3", Row(lv, 1));

		shadowOf(list).clickMenuItem(R.id.clearid);
		Yes();
		// Clear removes every item, leaving only the row at position 0.
		assertEquals(1, lv.getCount());
	}

	@Test
	public void EditChangesRowAndRejectsBadQuantity() throws Exception
	{
		BarcodeListActivity list = OpenList();
		// Opens the edit screen for Pen, the second item.
		LongPress(list, 2, 0);
		BarcodeEditActivity e = (BarcodeEditActivity) Phone.Open();
		assertEquals("222", Text(e, R.id.editTextBarcode));
		assertEquals("Pen", Text(e, R.id.editTextTitle));
		assertEquals("EAN-13", ((android.widget.Spinner) e.findViewById(R.id.spinner1)).getSelectedItem());

		((EditText) e.findViewById(R.id.editTextQty)).setText("x");
		e.findViewById(R.id.buttonSave).performClick();
		assertEquals(e.getString(R.string.msg_invalid_num), Message());
		// A quantity that is not a number shows the error dialog and keeps the screen open.
		assertFalse(e.isFinishing());

		((EditText) e.findViewById(R.id.editTextQty)).setText("3.0");
		// "3.0" minus one gives 2, which the list shows as "2".
		e.findViewById(R.id.buttonMinus).performClick();
		((EditText) e.findViewById(R.id.editTextBarcode)).setText("223");
		((EditText) e.findViewById(R.id.editTextTitle)).setText("Pencil");
		e.findViewById(R.id.buttonSave).performClick();
		assertTrue(e.isFinishing());
		Phone.Back();
		// The row is found by its old barcode and takes the new one.
		assertNull(DataSymbolDecoder.dbm.GetItem("222"));
		assertEquals(3, list.getListView().getCount());
		assertEquals("223|Pencil|2", Row(list.getListView(), 2));
	}
}
