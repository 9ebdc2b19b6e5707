/*
 * Lists the stored barcode items from BarcodeContentProvider under a header row. The options menu
 * adds an item, exports and offers to send the data file, or clears all items after confirmation.
 * A long press records the pressed row's id in mId, and the context menu that follows uses it to
 * edit the item in BarcodeEditActivity or delete it after confirmation. Deletions requery the
 * cursor so the list refreshes.
 */
package com.alteza.barcodeclient;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class BarcodeListActivity extends ListActivity
{
	private final int MID_EDIT = 0;
	private final int MID_DELETE = 1;
	
	private ListAdapter mAdapter;
	private Cursor mCursor;
	private Uri mDataFilePath;
	private ListView mlv;
	
	/**
	 * Row id and position of the last long-pressed row, set by longClickListener before the
	 * context menu runs.
	 */
	long mId;
	int mPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodelistview);
		View listHeader = getLayoutInflater().inflate(R.layout.barcodelist_header, null);

		mlv = getListView();
		mlv.addHeaderView(listHeader);
		mlv.setOnItemLongClickListener(longClickListener);
		registerForContextMenu(mlv);
		
		try
		{
			// managedQuery ties the cursor to the activity lifecycle. An exception leaves the list
			// without an adapter, and mCursor stays null.
			mCursor = managedQuery(BarcodeContentProvider.CONTENT_URI, null, null, null, null);

			mAdapter = new SimpleCursorAdapter(this, R.layout.barcodelist, mCursor, new String[]
			{ "barcode", "title", "qty" }, new int[]
			{ R.id.barcode, R.id.title, R.id.qty });

			setListAdapter(mAdapter);
		}
		catch (Exception e)
		{
			
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.barcodelist, menu);
		menu.findItem(R.id.addid).setIcon(android.R.drawable.ic_menu_add);
		menu.findItem(R.id.sendid).setIcon(android.R.drawable.ic_menu_save);
		menu.findItem(R.id.clearid).setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.addid:
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intent.setClassName(this, BarcodeEditActivity.class.getName());
				// A null barcode text puts BarcodeEditActivity into new-item mode.
				intent.putExtra("Barcode_Text", (String)null);
				startActivity(intent);
				break;
			}	
			case R.id.sendid:
			{
				// SaveData returns the written file's Uri or null; the Uri is kept in
				// mDataFilePath for SendDataFile.
				mDataFilePath = DataSymbolDecoder.dbm.SaveData();
				if(mDataFilePath == null)
				{
					MyDialogs.ShowErrorDialog(R.string.msg_error_save_barcodes, this, null);
					break;
				}
				
				DialogInterface.OnClickListener clYes = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						SendDataFile();
					}
				};
				
				Toast.makeText(this, this.getString(R.string.msg_barcodes_saved) + " " + mDataFilePath.toString(), Toast.LENGTH_LONG).show();
				MyDialogs.ShowQuestionDialog(R.string.msg_q_send_barcodes, this, clYes, null);
				break;
			}	
			case R.id.clearid: 
			{
				DialogInterface.OnClickListener clYes = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						Clear();
					}
				};
				MyDialogs.ShowQuestionDialog(R.string.msg_sure_clear_items, this, clYes, null);
				break;
			}	
        }
		
		return super.onOptionsItemSelected(item);
    }
	
	private void SendDataFile()
	{
		Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		String subject = getResources().getString(R.string.barcodedata_email_title);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, subject);
		intent.putExtra(Intent.EXTRA_STREAM, mDataFilePath);
		// setType clears the mailto data passed to the constructor, so receivers are matched on
		// the text/csv type, and the file travels as EXTRA_STREAM.
		intent.setType("text/csv");
		startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuinfo) 
	{
		super.onCreateContextMenu(menu, v, menuinfo);
		menu.add(0, MID_EDIT, 0, getString(R.string.button_edit));
		menu.add(0, MID_DELETE, 0, getString(R.string.button_del)).setIcon(android.R.drawable.ic_menu_info_details);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent;
		
		switch (item.getItemId())
		{
			case MID_EDIT:
				// Looks the item up again by the id recorded on long press; anything but exactly
				// one row opens nothing.
				Cursor cursor = getContentResolver().query(BarcodeContentProvider.CONTENT_URI, null, "_id=?", new String[]
            	{ Long.toString(mId) }, null);
				
				if (cursor != null)
				{
					if(cursor.getCount() == 1)
					{
						cursor.moveToNext();
						
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.setClassName(this, BarcodeEditActivity.class.getName());
						// Column indexes follow DBHelper's table order: 1 title, 2 barcode, 3
						// symbology, 4 qty.
						intent.putExtra("Barcode_Text", cursor.getString(2));
						intent.putExtra("Barcode_Type", cursor.getInt(3));
						intent.putExtra("Barcode_Title", cursor.getString(1));
						intent.putExtra("Barcode_Qty", cursor.getDouble(4));
						startActivity(intent);
						
					}
					cursor.close();
				}
				break;
			case MID_DELETE:
			{
				DialogInterface.OnClickListener clYes = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						DeleteItem(mId);		
					}
				};
				MyDialogs.ShowQuestionDialog(R.string.msg_sure_del_item, this, clYes, null);
				break;
			}
		}
		return true;
	}
	
	private void DeleteItem(long id)
	{
		// SQLite column names are case-insensitive, so "_ID" matches the _id column.
		getContentResolver().delete(BarcodeContentProvider.CONTENT_URI, "_ID=" + id, null);
		mCursor.requery();
	}
	
	private void Clear()
	{
		// A null selection deletes every row.
		getContentResolver().delete(BarcodeContentProvider.CONTENT_URI, null, null);
		mCursor.requery();
	}
	
	AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			mPosition = position;
			mId = id;
			// Returning false leaves the event unconsumed, so the registered context menu still
			// opens after mId is recorded.
			return false;
		}
	};
}
