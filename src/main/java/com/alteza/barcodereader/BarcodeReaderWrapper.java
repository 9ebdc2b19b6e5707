/*
 * Holds the settings and native entry points of a barcode decoder that is implemented in the
 * native library "barcodereader", which is loaded once when the class is first used. Callers set
 * the public fields directly, such as the barcodeTypes bit mask, the per-symbology length limits
 * and the decoding speeds, then call InitLib, Decode or GetBlurring, and release the decoder with
 * FreeLib. The native methods share the private hDecoder handle, which finalize also checks, so
 * FreeLib runs at collection time if the decoder was left open. The BR_ constants are the status
 * codes that decError can hold.
 */
package com.alteza.barcodereader;

public class BarcodeReaderWrapper {
	
	public static final int BR_OK = 0;
	public static final int BR_ERROR = 1;
	public static final int BR_NULL_DATA = 2;
	public static final int BR_DATA_ERR_LEN = 3;
	public static final int BR_CANT_GET_ARRAY = 4;
	public static final int BR_LIB_NOT_INIT = 5;
	public static final int BR_DECODING_ERR = 6;
	public static final int BR_PACK_RESULT = 7;
	
	// Inverse type
	public final static int INVERSE_POSITIVE = 1;
	public final static int INVERSE_NEGATIVE = 2;
	
	// Barcode Types
	public final static int ST_CODE128 = 0x00000001;
	public final static int ST_CODE39 = 0x00000002;
	public final static int ST_INTERL25 = 0x00000004;
	public final static int ST_EAN13 = 0x00000008;
	public final static int ST_EAN8 = 0x00000010;
	public final static int ST_CODABAR = 0x00000020;
	
	public final static int ST_UPCA = 0x00000080;
	public final static int ST_UPCE = 0x00000100;
	public final static int ST_DATABAR_OMNI = 0x00000800;
	public final static int ST_DATABAR_LIM = 0x00001000;
	public final static int ST_DATABAR_EXP = 0x00004000;
	public final static int ST_DATABAR_STACKED = 0x00002000;
	public final static int ST_DATABAR_EXP_STACKED = 0x00008000;
	
	/*
	 * Undecoded symbols. 
	 */
	public final static int ST_LINEAR_UNDEC = 0x01000000;

	// 2D Barcode Types
	public final static int ST_DATAMATRIX = 0x10000000;
	// Undecoded 2D. 
	public final static int ST_DATAMATRIX_UNDEC = 0x04000000;
	
	public final static int ST_QRCODE = 0x40000000;
	// Undecoded QRCODE. 
	public final static int ST_QRCODE_UNDEC = 0x08000000;

	public final static int ST_PDF417 = 0x20000000;
	// Undecoded PDF417. 
	public final static int ST_PDF417_UNDEC = 0x02000000;
	
	/**
	 * This value is the int sign bit, so ST_AZTECCODE is negative (Integer.MIN_VALUE) and only
	 * bitwise tests on it give the expected result.
	 */
	public final static int ST_AZTECCODE = 0x80000000;
	// Undecoded AztecCode. 
	public final static int ST_AZTECCODE_UNDEC = 0x00100000;
	
	public final static int ST_CODE11 = 0x00000040;
	public final static int ST_INDUSTR25 = 0x00000200;
	public final static int ST_CODE93 = 0x00000400;
	
	// Decoding speed.
	public final static int DS_NORMAL = 0;
	public final static int DS_FAST = 1;
	public final static int DS_SLOW = 2;

	static { 
		// Runs once, on first use of the class, so every native method below can find its
		// implementation.
		System.loadLibrary("barcodereader"); 
	} 

	/**
	 * No Java code here assigns hDecoder, so a nonzero handle can only come from the native side;
	 * zero means there is nothing to free.
	 */
	protected void finalize() {
		if (hDecoder != 0) 
			FreeLib();
	}
	
	/**
	 * Default mask: 0x01 | 0x02 | 0x08 | 0x80 = 0x8B, so Code128, Code39, EAN-13 and UPC-A are
	 * enabled.
	 */
	public int barcodeTypes = 
			ST_CODE128 
			|  ST_CODE39 
			| ST_EAN13 
			| ST_UPCA;

	// Decoder parameters.
	public int inverseType = INVERSE_POSITIVE; // InversePreprocess;
	public int totalBarcodes = 1; // TotalBarcodes;
	public int frameTime = 0; // FrameTime;
	public boolean bCalcBlurring = false;
	
	// Linear Specific Parameters
	public int uiLinearFindBarcodes = 1;
	public boolean bLinearShowSymbologyID = false;
	public boolean bLinearVerifyCheckDigit = false;
	public boolean bLinearShowCheckDigit = true;
	public boolean bLinearShowStartStop = false;
	public boolean bLinearCode39EnableExtended = false;
	public boolean bLinearUPCE2UPCA = false;
	
	public int uiLinearInterl25MinLen = 4;
	public int uiLinearInterl25MaxLen = 50;
	public int uiLinearIndustr25MinLen = 4;
	public int uiLinearIndustr25MaxLen = 50;
	public int uiLinearCode11MinLen = 1;
	public int uiLinearCode11MaxLen = 50;
	public int uiLinearCode39MinLen = 1;
	public int uiLinearCode39MaxLen = 50;
	public int uiLinearCode128MinLen = 1;
	public int uiLinearCode128MaxLen = 70;
	public int uiLinearCodabarMinLen = 1;
	public int uiLinearCodabarMaxLen = 50;
	public int uiLinearCode93MinLen = 1;
	public int uiLinearCode93MaxLen = 50;
	
	public boolean bLinearVerify = false;
	public int LinearDecSpeed = DS_NORMAL;

	// PDF417 Specific Parameters
	public int uiPDF417FindBarcodes = 1;
	public int PDF417DecSpeed = DS_NORMAL;
	public boolean bPDF417SymbologyID = false;
	public boolean bPDF417FindMicro = false;
	public boolean bPDF417Robust = true;
	
	// DataMatrix Specific Parameters
	public int uiDataMatrixFindBarcodes = 1;
	public int DataMatrixDecSpeed = DS_NORMAL;
	public int DataMatrixInverseType = INVERSE_POSITIVE;
	public boolean bDataMatrixSymbologyID = false;	
	public boolean bDataMatrixSupportECI = false;

	// QRCode Specific Parameters
	public int uiQRCodeFindBarcodes = 1;
	public int QRCodeDecSpeed = DS_NORMAL;
	public boolean bQRCodeSymbologyID = false;	
	public boolean bQRCodeFindMicro = false;

	// AztecCode Specific Parameters
	public int uiAztecCodeFindBarcodes = 1;
	public int AztecCodeDecSpeed = DS_NORMAL;
	public boolean bAztecCodeSymbologyID = false;

	public int decError = BR_OK;
	private long hDecoder = 0;
	public String sKey;

	/**
	* Initialize the barcode reader library
	* @param context object passed to the native library
	* @return true if the library was initialized, false otherwise
	*/
	public native boolean InitLib(Object context);
	public native boolean Renew();
	public native boolean FreeLib();

	/**
	 * Returns one DecodingResult per symbol found, each holding the symbology bit, the raw data
	 * bytes and the symbol's corner points.
	 */
	public native DecodingResult[] Decode(byte[] baNV21, int width, int height, int l, int t, int r, int b);
	public native int GetBlurring(byte[] baNV21, int width, int height, int l, int t, int r, int b);
	
	public native String getDeviceID(Object context);
}
