/*
 * Overlays the camera preview with status graphics and button icons, and keeps the button
 * rectangles that callers can test taps against. The constructor sizes every button from the
 * display density and loads all bitmaps once, so onDraw only paints from that state and the public
 * flags. DrawVNC and DrawUndecResult change the state and call invalidate. The outline passed to
 * DrawUndecResult is cleared 600 ms later by a Timer task that posts DRAW_CLEAR_RECT to
 * drawOnTopHandler, which clears the flag and redraws.
 */
package com.alteza.barcodeclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.alteza.barcodereader.DecodingResult;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class handles the drawing on top of the Camera preview window.
 * It draws a dark bar behind the top buttons, a gray frame around the screen,
 * the message "Place barcode in viewfinder", the buttons, and a red frame
 * for an undecoded barcode.
 */
class DrawOnTop extends View {
	
	Rect rViewFinder;
	Context mContext;

    Bitmap mLampBmp;
    Bitmap mFocusBmp;
    Bitmap mSettingsBmp;
    Bitmap mVNCBmpRed;
    Bitmap mVNCBmpGreen;

    /**
     * Set together through DrawVNC. Red wins if both are true, and no icon shows if neither is.
     */
    public boolean bVncDrawRed;
    public boolean bVncDrawGreen;

    Point ptVNC;
    private Paint paint;
	private boolean bDrawUndec;
	private DecodingResult mdr;
	
	private final int   CLR_OUTFRAME_FILL = 0x70000000;

	private final int CLR_FRAME_RECT = 0xFF808080;
	private final int CLR_UNDEC_RECT = 0xC0FF0000;
	private final int FOCUS_BUTTON_SIZE = 50;
	private final int MSG_FONT_SIZE = 14;

    /**
     * Pixels per dip. The sizes below are given in dips and multiplied by this value.
     */
    float dispDensity;

    public Rect rFocusButton;
    public Rect rSettingsButton;
    public Rect rLampButton;

    public DrawOnTop(Context context, Rect _rViewFinder) {

		super(context);
		mContext = context;
        rViewFinder = _rViewFinder;
		bDrawUndec = false;

        bVncDrawRed   = false;
        bVncDrawGreen = false;

        WindowManager wm = (WindowManager) mContext.getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        dispDensity = dm.density;

        int focusButtonSize = (int)(FOCUS_BUTTON_SIZE * dispDensity);

        rFocusButton = new Rect();
        // At density 2 on a screen 1080 px wide, the button is 100 px square, with left 1080 - 100
        // - 16 = 964 and top 42.
        rFocusButton.left   = dm.widthPixels - focusButtonSize - (int) (8 * dispDensity);
        rFocusButton.top    = (int)(21 * dispDensity);
        rFocusButton.right  = rFocusButton.left + focusButtonSize;
        rFocusButton.bottom = rFocusButton.top  + focusButtonSize;

        rSettingsButton = new Rect();
        // Placed one button width plus an 8-dip gap to the left of the focus button, which gives
        // left 964 - 16 - 100 = 848 in the example above.
        rSettingsButton.left   = rFocusButton.left - (int) (8 * dispDensity) - focusButtonSize;
        rSettingsButton.top    = (int)(21 * dispDensity);
        rSettingsButton.right  = rSettingsButton.left + focusButtonSize;
        rSettingsButton.bottom = rSettingsButton.top  + focusButtonSize;

        rLampButton = new Rect();
        // Sits at the top left, using the same 8-dip side margin and 21-dip top margin as the
        // focus button.
        rLampButton.left   = (int) (8 * dispDensity);
        rLampButton.top    = (int)(21 * dispDensity);
        rLampButton.right  = rLampButton.left + focusButtonSize;
        rLampButton.bottom = rLampButton.top  + focusButtonSize;

        mLampBmp     = BitmapFactory.decodeResource (getResources(), R.drawable.btn_lamp);
        mFocusBmp    = BitmapFactory.decodeResource (getResources(), R.drawable.btn_focus);
        mSettingsBmp = BitmapFactory.decodeResource (getResources(), R.drawable.settings);
        mVNCBmpRed   = BitmapFactory.decodeResource (getResources(), R.drawable.vnc_red);
        mVNCBmpGreen = BitmapFactory.decodeResource (getResources(), R.drawable.vnc_green);

        ptVNC = new Point ();
        ptVNC.x = (int)(3 * dispDensity);
        // Bottom left corner, 3 dips in from each edge. The red icon's height is used to place
        // both icons.
        ptVNC.y = (int)(dm.heightPixels - 3 * dispDensity) - mVNCBmpRed.getHeight();

        paint = new Paint();
        paint.setAntiAlias(true);
	}

	/**
	 * One timer serves every DrawUndecResult call; it ends when the view leaves its window.
	 */
	private Timer myTimer = new Timer();

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		myTimer.cancel();
	}

	public final static int DRAW_CLEAR_RECT = 2;

	public void DrawUndecResult(DecodingResult dr) {
		mdr = dr;
		bDrawUndec = true;
		invalidate();
		// Each call schedules its own clear, and the first one to fire hides the outline. A result
		// drawn soon after an earlier one can therefore be cleared before its own 600 ms are up.
		myTimer.schedule(new ScreenClearTimer(), 600);
	}
	
	class ScreenClearTimer extends TimerTask {
		@Override
		public void run() {
			// TimerTask runs on the Timer's thread, so it only posts a message. The flag and
			// invalidate are changed in the handler instead.
			Message msg = Message.obtain (drawOnTopHandler, DRAW_CLEAR_RECT);
			drawOnTopHandler.sendMessage(msg);
		}
	}	

	/**
	 * Created without a looper argument, so it is bound to the thread that builds the view, and
	 * handleMessage runs there.
	 */
	public Handler drawOnTopHandler = new Handler () {
		@Override 
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case DRAW_CLEAR_RECT:
                    bDrawUndec = false;
                    invalidate();
					break;
			}
			super.handleMessage(msg);
		}

	};
	

    @Override
    protected void onDraw(Canvas canvas) {

        int canvW = canvas.getWidth();
        int canvH = canvas.getHeight();

        // Draw dark bar behind the top buttons
        paint.setColor(CLR_OUTFRAME_FILL);
        // The height is the button bottom plus the top margin, which leaves the same gap below the
        // buttons as above them. At density 2 that is 42 + 100 + 42 = 184 px.
        canvas.drawRect(0, 0, canvW, rFocusButton.bottom + rFocusButton.top, paint);

        // Draw gray rectangle around screen 2-dips wide
        paint.setColor(CLR_FRAME_RECT);
        // Four filled strips, one along each edge, each 2 dips deep.
        canvas.drawRect(0, 0, canvW - 1, 2 * dispDensity, paint);
        canvas.drawRect(0, 0, 2 * dispDensity, canvH - 1, paint);
        canvas.drawRect(canvW - 1 - 2 * dispDensity, 0, canvW - 1, canvH - 1, paint);
        canvas.drawRect(0, canvH - 1 - 2 * dispDensity, canvW - 1, canvH - 1, paint);

        // Draw "Place barcode in view finder"
        paint.setTextSize(MSG_FONT_SIZE * dispDensity);
        paint.setColor (Color.WHITE);
        // The baseline sits one font size from the top, so the text appears just inside the top
        // edge.
        canvas.drawText( mContext.getString (R.string.msg_place_barcode), 3, MSG_FONT_SIZE * dispDensity, paint);
        paint.setColor (0x90FFFFFF);

        // The focus and lamp icons appear only when those settings are on. The settings icon is
        // always drawn.
        if (Settings.bCameraFocus) {
            canvas.drawBitmap(mFocusBmp, null, rFocusButton, null);
        }

        canvas.drawBitmap(mSettingsBmp, null, rSettingsButton, null);

        if (Settings.bCameraLight) {
            canvas.drawBitmap(mLampBmp, null, rLampButton, null);
        }

        if (bVncDrawRed) {
            canvas.drawBitmap(mVNCBmpRed, ptVNC.x, ptVNC.y, null);
        } else
            if (bVncDrawGreen) {
                canvas.drawBitmap(mVNCBmpGreen, ptVNC.x, ptVNC.y, null);
            }

        if (bDrawUndec) {

            // Scale from preview size to view size
            float rx, ry;
            // Decoder points are in camera preview pixels. For example, a preview 640 px wide in a
            // view 1280 px wide gives rx 2, so x 100 maps to 200.
            rx = ((float)getWidth())  / DataSymbolDecoder.mCamera.getParameters().getPreviewSize().width;
            ry = ((float)getHeight()) / DataSymbolDecoder.mCamera.getParameters().getPreviewSize().height;

            paint.setColor(CLR_UNDEC_RECT);
            paint.setStrokeWidth(4);
            paint.setStyle(Paint.Style.STROKE);
            // mdr must hold at least four points, which are joined in order into a closed outline.
            canvas.drawLine(mdr.pt[0].x * rx, mdr.pt[0].y * ry, mdr.pt[1].x * rx, mdr.pt[1].y * ry, paint );
            canvas.drawLine(mdr.pt[1].x * rx, mdr.pt[1].y * ry, mdr.pt[2].x * rx, mdr.pt[2].y * ry, paint );
            canvas.drawLine(mdr.pt[2].x * rx, mdr.pt[2].y * ry, mdr.pt[3].x * rx, mdr.pt[3].y * ry, paint );
            canvas.drawLine(mdr.pt[3].x * rx, mdr.pt[3].y * ry, mdr.pt[0].x * rx, mdr.pt[0].y * ry, paint );
            // Clears the stroke style and width so the next frame's rectangles are filled again,
            // and sets back the anti-alias flag that the reset drops.
            paint.reset(); 
            paint.setAntiAlias(true);
          }

        super.onDraw(canvas);
    }

    public void DrawVNC (boolean _bVncDrawRed, boolean _bVncDrawGreen) {
        bVncDrawRed   = _bVncDrawRed;
        bVncDrawGreen = _bVncDrawGreen;
        invalidate (); // Update VNC icon
    }
}
