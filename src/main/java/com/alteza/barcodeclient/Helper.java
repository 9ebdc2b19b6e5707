package com.alteza.barcodeclient;

public class Helper
{	
	public enum NUMBER_TYPE {NT_FLOAT, NT_INT};
	
	/**
	 * Each flag pairs with the name at the same index in barTypeStr, so both arrays must keep
	 * equal length and order; the flags are not in ascending order.
	 */
	public static int[] barTypeVal = {0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010,
										0x00000020, 0x00000040, 0x00000080, 0x00000100, 0x00000200,
										0x00000400, 0x00000800, 0x00001000, 0x00002000, 0x00004000,
										0x00008000, 0x01000000, 0x02000000, 0x04000000, 0x08000000,
										0x10000000, 0x20000000, 0x40000000, 0x00100000, 0x80000000};
		
	public static String[] barTypeStr = {"Code 128", "Code 39", "Interleaved 2/5", "EAN-13", "EAN-8",
										"Codabar", "Code 11", "UPC-A", "UPC-E", "Industrial 2/5",
										"Code 93", "DataBar omni", "DataBar limited", "DataBar stacked",
										"DataBar Expanded", "DataBar Expanded stacked", "Linear undec",
										"PDF417 undec", "DataMatrix undec", "QRCode undec",
										"DataMatrix", "PDF417", "QRCode", "AztecCode undec", "AztecCode"};
		

	/**
	 * Matches exact flag values only, so a value with several bits set is not found.
	 */
	static public int GetBarcodeTypePosition(int bt)
	{
		int i = 0;
		for (i = 0; i< barTypeVal.length; i++)
		{
			if (bt == barTypeVal[i])
			{
				return i;
			}
		}
		// unknown type falls back to the first entry
		return 0;
	}
	
	/**
	 * An unknown type therefore yields "Code 128".
	 */
	static public String GetBarcodeTypeString(int bt)
	{
		return barTypeStr[GetBarcodeTypePosition(bt)];
	}
	
	static public float GetFloat(String s, float defVal)
	{
		float _result;
		try
		{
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
			// Values outside the int range, such as "2147483648", also fall back to defVal.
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
		return nt == NUMBER_TYPE.NT_FLOAT ? IsFloat(s) : IsInteger(s);
		
	}
	
	static public boolean IsFloat(String s)
	{
		boolean _result;
		try
		{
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
