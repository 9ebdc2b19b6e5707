/*
 * Value holder for one decoded symbol, filled only by the constructor and read through its public
 * fields.
 */
package com.alteza.barcodereader;

import android.graphics.Point;

public class DecodingResult {

	public int barcodeType;
	public byte[] data;
	public Point[] pt;
	public int rel;
	public int blurring;
	
	public DecodingResult(int _barcodeType, byte[] _data, Point[] _pt, int _rel, int _blurring)
	{
		barcodeType = _barcodeType;
		data = _data;
		pt = _pt;
		rel = _rel;
		blurring = _blurring; 
	}

}
