/*
 * Maps the barcode reader's symbology constants to display names, and parses or tests strings as
 * float or int numbers. GetBarcodeTypeString finds a constant's index in barTypeVal by linear
 * scan, then reads the name at that index in barTypeStr. GetFloat and GetInteger return a
 * caller-supplied default instead of throwing NumberFormatException. IsNumber routes to IsFloat or
 * IsInteger, which use the same parsers as the getters.
 */
package com.alteza.barcodeclient;

import com.alteza.barcodereader.BarcodeReaderWrapper;

public class Helper
{	
	/**
	 * Selects which parser IsNumber applies.
	 */
	public enum NUMBER_TYPE {NT_FLOAT, NT_INT};
	
	/**
	 * Paired by index with barTypeStr; both hold 25 entries, so adding or reordering in one array
	 * without the other mislabels types.
	 */
	public static int[] barTypeVal = {BarcodeReaderWrapper.ST_CODE128, BarcodeReaderWrapper.ST_CODE39, BarcodeReaderWrapper.ST_INTERL25,
										BarcodeReaderWrapper.ST_EAN13, BarcodeReaderWrapper.ST_EAN8, BarcodeReaderWrapper.ST_CODABAR,
										BarcodeReaderWrapper.ST_CODE11, BarcodeReaderWrapper.ST_UPCA, BarcodeReaderWrapper.ST_UPCE,
										BarcodeReaderWrapper.ST_INDUSTR25, BarcodeReaderWrapper.ST_CODE93, BarcodeReaderWrapper.ST_DATABAR_OMNI,
										BarcodeReaderWrapper.ST_DATABAR_LIM, BarcodeReaderWrapper.ST_DATABAR_STACKED, BarcodeReaderWrapper.ST_DATABAR_EXP,
										BarcodeReaderWrapper.ST_DATABAR_EXP_STACKED, BarcodeReaderWrapper.ST_LINEAR_UNDEC, BarcodeReaderWrapper.ST_PDF417_UNDEC,
										BarcodeReaderWrapper.ST_DATAMATRIX_UNDEC, BarcodeReaderWrapper.ST_QRCODE_UNDEC, BarcodeReaderWrapper.ST_DATAMATRIX,
										BarcodeReaderWrapper.ST_PDF417, BarcodeReaderWrapper.ST_QRCODE, BarcodeReaderWrapper.ST_AZTECCODE_UNDEC,
										BarcodeReaderWrapper.ST_AZTECCODE};
		
	public static String[] barTypeStr = {"Code 128", "Code 39", "Interleaved 2/5", "EAN-13", "EAN-8",
										"Codabar", "Code 11", "UPC-A", "UPC-E", "Industrial 2/5",
										"Code 93", "DataBar omni", "DataBar limited", "DataBar stacked",
										"DataBar Expanded", "DataBar Expanded stacked", "Linear undec",
										"PDF417 undec", "DataMatrix undec", "QRCode undec",
										"DataMatrix", "PDF417", "QRCode", "AztecCode undec", "AztecCode"};
		

	static public int GetBarcodeTypePosition(int bt)
	{
		// If a constant appeared twice, the first index would win.
		for (int i = 0; i< barTypeVal.length; i++)
		{
			if (bt == barTypeVal[i])
			{
				return i;
			}
		}
		// unknown type falls back to the first entry
		return 0;
	}
	
	static public String GetBarcodeTypeString(int bt)
	{
		// Example: ST_EAN13 sits at index 3, giving "EAN-13", while an unlisted value gives "Code
		// 128".
		return barTypeStr[GetBarcodeTypePosition(bt)];
	}
	
	static public float GetFloat(String s, float defVal)
	{
		float _result;
		try
		{
			// Float.parseFloat trims surrounding whitespace and accepts forms like "1e3" or "NaN";
			// a null s throws NullPointerException, which this catch does not handle.
			_result = Float.parseFloat(s);
		}
		catch (NumberFormatException e)
		{
			_result = defVal; // error parsing the string
		}
		return _result;
		
	}
	
	static public int GetInteger(String s, int defVal)
	{
		int _result;
		try
		{
			// Integer.parseInt rejects whitespace, decimals and out-of-range values, so "3.5" or
			// "2147483648" return defVal; null also arrives here as NumberFormatException.
			_result = Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			_result = defVal; // error parsing the string
		}
		return _result;
		
	}
	
	static public boolean IsNumber(String s, NUMBER_TYPE nt)
	{
		// Any nt other than NT_FLOAT, null included, takes the integer check.
		return nt == NUMBER_TYPE.NT_FLOAT ? IsFloat(s) : IsInteger(s);
		
	}
	
	static public boolean IsFloat(String s)
	{
		boolean _result;
		try
		{
			// True here means GetFloat on the same string will not fall back to its default.
			Float.parseFloat(s);
			_result = true;
		}
		catch (NumberFormatException e)
		{
			_result = false;
		}
		return _result;
	}
	
	static public boolean IsInteger(String s)
	{
		boolean _result;
		try
		{
			Integer.parseInt(s);
			_result = true;
		}
		catch (NumberFormatException e)
		{
			_result = false;
		}
		return _result;
	}
	
}
