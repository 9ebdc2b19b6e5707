/*
 * Screen for creating a barcode item or editing an existing one, opened with intent extras. A
 * missing or empty "Barcode_Text" extra means a new item; otherwise the extras fill the barcode,
 * title, quantity and symbology controls. The plus and minus buttons change the quantity by one.
 * Save validates the quantity, then updates or adds the item through DataSymbolDecoder.dbm and
 * closes the screen on success. With no extras at all an error dialog is shown and the activity
 * finishes when it is dismissed.
 */
package com.alteza.barcodeclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

public class BarcodeEditActivity extends Activity
{
	private EditText etBarcode;
	private EditText etTitle;
	private EditText etQty;
	private Spinner barcodeTypeSpinner;
	
	/**
	 * Barcode text received in the extras; kept unchanged so an update can pass the original value
	 * alongside the edited one.
	 */
	String msBarcode;
	int barcodeType;
	/**
	 * True when no barcode text was received; this selects AddItem rather than UpdateItem on save.
	 */
	boolean bNew;
	private int screenWidth;
	
	private View.OnClickListener minusListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			OnClickMinus();
		}
	};

	private View.OnClickListener plusListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			OnClickPlus();
		}
	};
	
	private View.OnClickListener saveListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			OnClickSave();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edititem);
		
		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		screenWidth = display.getWidth();
		
		etBarcode = (EditText) findViewById(R.id.editTextBarcode);
		etTitle = (EditText) findViewById(R.id.editTextTitle);
		etQty = (EditText) findViewById(R.id.editTextQty);
		barcodeTypeSpinner = (Spinner) findViewById(R.id.spinner1);
		
		// The spinner lists Helper.barTypeStr; OnClickSave maps the selected position back through
		// Helper.barTypeVal, so both arrays must stay in the same order.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Helper.barTypeStr);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		barcodeTypeSpinner.setAdapter(arrayAdapter);
		
		Bundle bundleData = getIntent().getExtras();

		if (bundleData != null)
			InitControls(bundleData);
		else
		{
			DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					finish();
				}
			};

			MyDialogs.ShowErrorDialog(R.string.msg_cant_show_barcode, this, cl);
		}

		Button button = (Button) findViewById(R.id.buttonMinus);
		button.setOnClickListener(minusListener);

		button = (Button) findViewById(R.id.buttonPlus);
		button.setOnClickListener(plusListener);

		button = (Button) findViewById(R.id.buttonSave);
		button.setOnClickListener(saveListener);
	}
	
	private void InitControls(Bundle bundleData)
	{
		LinearLayout ll = (LinearLayout) findViewById(R.id.layout_left);
		// The left column takes half the screen width, e.g. 480 px gives 240 px.
		int lWidth = (int)(screenWidth * 0.5);
		ll.setLayoutParams(new LinearLayout.LayoutParams(lWidth, LinearLayout.LayoutParams.FILL_PARENT));

		String sTitle;
		double qty;
		
		msBarcode = bundleData.getString("Barcode_Text");
		bNew = (msBarcode == null || msBarcode.length() == 0);
		if(bNew == false)
		{
			barcodeType = bundleData.getInt("Barcode_Type");
			sTitle = bundleData.getString("Barcode_Title");
			qty = bundleData.getDouble("Barcode_Qty");
			
			etBarcode.setText(msBarcode);
			etTitle.setText(sTitle);
			etQty.setText(Double.toString(qty));
			
			// The stored symbology value is turned into a spinner position by
			// Helper.GetBarcodeTypePosition.
			barcodeTypeSpinner.setSelection(Helper.GetBarcodeTypePosition(barcodeType));
		}
		else
		{
			etQty.setText(Double.toString(0.0));
		}
	}

	private void OnClickMinus()
	{
		try
		{
			// Quantity is parsed from the text each time, so manual edits count; "0.0" becomes
			// "-1.0", as there is no lower bound. Unparseable text shows an error and is left
			// unchanged.
			float qty = Float.parseFloat(etQty.getText().toString());
			qty--;
			etQty.setText(Float.toString(qty));
		}
		catch (NumberFormatException e)
		{
			MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
		}
	}

	private void OnClickPlus()
	{
		try
		{
			float qty = Float.parseFloat(etQty.getText().toString());
			qty++;
			etQty.setText(Float.toString(qty));
		}
		catch (NumberFormatException e)
		{
			MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
		}
	}
	
	private void OnClickSave()
	{
		boolean bRes;
		String sBarcode = etBarcode.getText().toString();
		String sTitle = etTitle.getText().toString();
		String sQty = etQty.getText().toString();
		
		barcodeType = Helper.barTypeVal[barcodeTypeSpinner.getSelectedItemPosition()];
		// IsFloat is checked first, so GetFloat's 0.0 default is not reached for text rejected
		// here.
		if(Helper.IsFloat(sQty) == false)
		{
			MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
		}
		else
		{
			double qty = Helper.GetFloat(sQty, 0.0F);
			if(bNew == false)
			{
				bRes = DataSymbolDecoder.dbm.UpdateItem(sTitle, sBarcode, barcodeType, qty, msBarcode);
			}
			else
			{
				bRes = DataSymbolDecoder.dbm.AddItem(sTitle, sBarcode, barcodeType, qty);
			}
			
			// The screen closes only when the database call reports success; on failure the
			// entered values stay for another try.
			if(bRes == true)
			{
				this.finish();
			}
			else
			{
				MyDialogs.ShowErrorDialog(R.string.msg_error_save_item, this, null);
			}
		}
	}
}
