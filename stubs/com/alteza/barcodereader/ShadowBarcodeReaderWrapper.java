/*
 * Robolectric shadow that answers BarcodeReaderWrapper's native calls in Java using ZXing. Decode
 * turns the wrapper's barcodeTypes bit mask into ZXing formats through the parallel TYPES and
 * FORMATS arrays, decodes the given frame window, and returns one DecodingResult whose corners are
 * in frame coordinates, or null. When decoding fails but QR Codes are enabled and a QR finder
 * pattern is detected, it reports ST_QRCODE_UNDEC with empty text. The wrapper's length limits
 * apply to only five linear types.
 */
package com.alteza.barcodereader;

import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.Detector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native library "barcodereader" (the maker's decoder, which can't be had here):
 * a Robolectric shadow of BarcodeReaderWrapper's native methods that decodes with ZXing. It has no
 * licensed mode and reads no key.
 */
@Implements(BarcodeReaderWrapper.class)
public class ShadowBarcodeReaderWrapper {

	private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
			BarcodeFormat.ITF, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODABAR,
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_93, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED, BarcodeFormat.DATA_MATRIX, BarcodeFormat.QR_CODE,
			BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};
	private static final int[] TYPES = {BarcodeReaderWrapper.ST_CODE128, BarcodeReaderWrapper.ST_CODE39,
			BarcodeReaderWrapper.ST_INTERL25, BarcodeReaderWrapper.ST_EAN13, BarcodeReaderWrapper.ST_EAN8,
			BarcodeReaderWrapper.ST_CODABAR, BarcodeReaderWrapper.ST_UPCA, BarcodeReaderWrapper.ST_UPCE,
			BarcodeReaderWrapper.ST_CODE93, BarcodeReaderWrapper.ST_DATABAR_OMNI,
			BarcodeReaderWrapper.ST_DATABAR_EXP, BarcodeReaderWrapper.ST_DATAMATRIX,
			BarcodeReaderWrapper.ST_QRCODE, BarcodeReaderWrapper.ST_PDF417, BarcodeReaderWrapper.ST_AZTECCODE};

	@RealObject
	private BarcodeReaderWrapper mReader;

	@Implementation
	protected boolean InitLib(Object context) {
		return true;
	}

	@Implementation
	protected boolean FreeLib() {
		return true;
	}

	@Implementation
	protected String getDeviceID(Object context) {
		return Settings.Secure.getString(((Context) context).getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Implementation
	protected DecodingResult[] Decode(byte[] baNV21, int width, int height, int l, int t, int r, int b) {
		List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
		for (int i = 0; i < TYPES.length; i++)
			if ((mReader.barcodeTypes & TYPES[i]) != 0)
				formats.add(FORMATS[i]);
		if (formats.isEmpty())
			return null;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(baNV21, width, height, l, t, r - l, b - t, false)));
		int type;
		byte[] text;
		ResultPoint[] points;
		try {
			Result res = new MultiFormatReader().decode(bitmap, hints);
			type = TYPES[Arrays.asList(FORMATS).indexOf(res.getBarcodeFormat())];
			text = res.getText().getBytes();
			points = res.getResultPoints();
			if (!LengthAllowed(type, text.length))
				return null;
		} catch (ReaderException e) {
			// A QR Code whose finder patterns are found but whose data can't be read is undecoded.
			if ((mReader.barcodeTypes & BarcodeReaderWrapper.ST_QRCODE) == 0)
				return null;
			try {
				points = new Detector(bitmap.getBlackMatrix()).detect().getPoints();
			} catch (ReaderException e2) {
				return null;
			}
			type = BarcodeReaderWrapper.ST_QRCODE_UNDEC;
			text = new byte[0];
		}
		return new DecodingResult[] {new DecodingResult(type, text, Corners(points, l, t), 0, 0)};
	}

	private boolean LengthAllowed(int type, int len) {
		BarcodeReaderWrapper w = mReader;
		switch (type) {
		case BarcodeReaderWrapper.ST_CODE128: return len >= w.uiLinearCode128MinLen && len <= w.uiLinearCode128MaxLen;
		case BarcodeReaderWrapper.ST_CODE39: return len >= w.uiLinearCode39MinLen && len <= w.uiLinearCode39MaxLen;
		case BarcodeReaderWrapper.ST_INTERL25: return len >= w.uiLinearInterl25MinLen && len <= w.uiLinearInterl25MaxLen;
		case BarcodeReaderWrapper.ST_CODABAR: return len >= w.uiLinearCodabarMinLen && len <= w.uiLinearCodabarMaxLen;
		case BarcodeReaderWrapper.ST_CODE93: return len >= w.uiLinearCode93MinLen && len <= w.uiLinearCode93MaxLen;
		default: return true;
		}
	}

	/**
	 * The four corners of the points' bounding box in frame coordinates; a linear code's two end
	 * points are widened to a quad a quarter of their distance high.
	 */
	private static Point[] Corners(ResultPoint[] points, int l, int t) {
		float x1 = Float.MAX_VALUE, y1 = Float.MAX_VALUE, x2 = -Float.MAX_VALUE, y2 = -Float.MAX_VALUE;
		for (ResultPoint p : points) {
			x1 = Math.min(x1, p.getX());
			y1 = Math.min(y1, p.getY());
			x2 = Math.max(x2, p.getX());
			y2 = Math.max(y2, p.getY());
		}
		float h = (points.length == 2) ? (x2 - x1) / 8 : 0;
		int left = l + (int) x1, top = t + (int) (y1 - h), right = l + (int) x2, bottom = t + (int) (y2 + h);
		return new Point[] {new Point(left, top), new Point(right, top), new Point(right, bottom), new Point(left, bottom)};
	}
}
