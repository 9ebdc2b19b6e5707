/*
 * Shows one decoded barcode with its type, an optional grayscale image with the located barcode
 * outlined, and editable title and quantity fields, then saves them through the shared DBManager.
 * onCreate reads the launching intent's extras and hands them to InitControls; without extras it
 * shows an error whose button closes the screen. InitControls works out from the extras or a
 * database lookup whether the barcode already has a row, and that flag, bExist, later chooses
 * update or insert in OnClickSave. In bulk scan mode onResume adds one to the quantity and
 * schedules an automatic save on mTimer, and a successful save finishes the activity.
 */
package com.alteza.barcodeclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DecodeResultActivity extends Activity {

    /**
     * Share of the screen width given to the left layout. On a screen 1080 px wide that is 648 px.
     */
    public final static float LEFT_LAYOUT_PART = 0.60f;

    private boolean bExist;
    private int barcodeType;
    private EditText etTitle;
    private EditText etQty;

    private int screenHeight;
    private int screenWidth;

    /**
     * Serves every automatic save of this screen and ends with it.
     */
    private Timer mTimer = new Timer();

    /**
     * ARGB colors: a partly transparent green fill over the barcode, an opaque green outline, and
     * a partly transparent white frame around the image.
     */
    private final int   CLR_BARCODE_FILL = 0x6000B000;
    private final int   CLR_BARCODE_RECT = 0xFF00F000;
    private final int   CLR_BITMAP_RECT  = 0xB0FFFFFF;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        setContentView(R.layout.decoderesult);

        WindowManager wm = (WindowManager) getSystemService (WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay ();
        // These are read once here and used by InitControls and DrawBarcodeImage to size views, so
        // both must run after this point.
        screenWidth  = display.getWidth ();
        screenHeight = display.getHeight();

        Bundle bundleData = getIntent().getExtras();
        if (bundleData != null) {

            InitControls (bundleData);

        } else {

            DialogInterface.OnClickListener cl =
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                      finish();
                  }
               };

            MyDialogs.ShowErrorDialog(R.string.msg_cant_show_barcode, this, cl);
        }
    }

    private void InitControls (Bundle bundleData) {

        String  sBarcode = null;
        String  sTitle  = null;
        double  qty = 0.0;

        LinearLayout ll = (LinearLayout) findViewById(R.id.layout_left);
        int lWidth = (int)(screenWidth * LEFT_LAYOUT_PART);
        ll.setLayoutParams(new LinearLayout.LayoutParams(lWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        // Any exception from reading the extras or drawing is swallowed. Fields read before the
        // exception keep their values, the rest stay at their defaults, and barcodeType stays 0.
        try {

            sBarcode    = bundleData.getString("Barcode_Text");
            barcodeType = bundleData.getInt("Barcode_Type");
            sTitle      = bundleData.getString("Barcode_Title");
            qty         = bundleData.getDouble("Barcode_Qty");
            DrawBarcodeImage (bundleData);

        } catch (Exception e) {}

        etTitle  = (EditText) findViewById (R.id.editTextTitle);
        etQty    = (EditText) findViewById (R.id.editTextQty);

        String sBarcodeType = Helper.GetBarcodeTypeString (barcodeType);
        TextView tvBarcodeType = (TextView) findViewById(R.id.barcode_type);
        tvBarcodeType.setText(sBarcodeType);

        TextView tvBarcodeText = (TextView) findViewById(R.id.barcode_text);
        tvBarcodeText.setText(sBarcode);

        // Without a title extra the database decides. A stored row fills both fields and makes the
        // later save an update. No row leaves the title empty, sets quantity to 0.0 and makes the
        // save an insert.
        if (sTitle == null) {
            DBManager.DBResult res = DataSymbolDecoder.dbm.GetItem(sBarcode);
            bExist = (res != null);

            if (bExist) {
                etTitle.setText(res.sTitle);
                etQty.setText(Double.toString(res.qty));
            } else {
                etQty.setText(Float.toString(0.0f));
            }

        } else {

            // A title in the extras is taken to mean the row exists, so the save becomes an update
            // of the row with this barcode.
            bExist = true;
            etTitle.setText(sTitle);
            etQty.setText(Double.toString(qty));
        }

        Button btnMinus = (Button) findViewById(R.id.buttonMinus);
        btnMinus.setOnClickListener(minusListener);

        Button btnPlus = (Button) findViewById(R.id.buttonPlus);
        btnPlus.setOnClickListener(plusListener);

        Button btnSave = (Button) findViewById(R.id.buttonSave);
        btnSave.setOnClickListener(saveListener);
    }

    private void DrawBarcodeImage (Bundle bundleData) {
        byte[] imgData = bundleData.getByteArray("Barcode_Image");

        if (imgData == null)
            return;

        int imgWidth = bundleData.getInt("Barcode_ImgWidth");
        int imgHeight = bundleData.getInt("Barcode_ImgHeight");
        int x1, y1, x2, y2, x3, y3, x4, y4;
        x1 = bundleData.getInt("Barcode_x1");
        y1 = bundleData.getInt("Barcode_y1");
        x2 = bundleData.getInt("Barcode_x2");
        y2 = bundleData.getInt("Barcode_y2");
        x3 = bundleData.getInt("Barcode_x3");
        y3 = bundleData.getInt("Barcode_y3");
        x4 = bundleData.getInt("Barcode_x4");
        y4 = bundleData.getInt("Barcode_y4");

        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        // One int per pixel. imgData holds one gray byte per pixel in row order, so it must hold
        // at least width times height bytes.
        int[] pixels = new int[imgWidth * imgHeight];

        if (pixels == null)
            return;

        for (int y = 0; y < imgHeight; y++) {
            for (int x = 0; x < imgWidth; x++) {

                // The & 0xFF turns the signed byte into a value from 0 to 255. Gray 0x80 then
                // becomes 0xFF808080, with equal red, green and blue and full opacity.
                int gray = imgData[y * imgWidth + x] & 0xFF;
                // Convert grayscale value to color for ARGB bitmap
                pixels[y * imgWidth + x] = 0xff000000 | (gray + (gray << 8) + (gray << 16));
            }
        }

        bitmap.setPixels(pixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);

        // The corners are in drawing order, so the outline runs 1 to 2 to 3 to 4 and back to 1, in
        // image pixel coordinates.
        DrawBarcodeRect (bitmap, x1, y1, x2, y2, x3, y3, x4, y4, null);

        ImageView barcodeImageView = (ImageView) findViewById (R.id.barcode_image_view);
        // Caps the image height at 80% of the screen height.
        barcodeImageView.setMaxHeight((int)(screenHeight * 0.8f));
        barcodeImageView.setImageBitmap(bitmap);
        Log.d(DataSymbolDecoder.TAG, "Bitmap size[" + bitmap.getWidth() + "," + bitmap.getHeight() + "]");

    }

    private void DrawBarcodeRect(Bitmap bitmap, int x1, int y1, int x2, int y2,
                                 int x3, int y3, int x4, int y4, Rect rViewFinder) {

        Canvas canvas = new Canvas (bitmap);
        Paint paint = new Paint();
        
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.lineTo(x1, y1);

        paint.setColor (CLR_BARCODE_FILL);
        canvas.drawPath(path, paint);

        paint.setColor (CLR_BARCODE_RECT); // Green
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine (x1, y1, x2, y2, paint);
        canvas.drawLine (x2, y2, x3, y3, paint);
        canvas.drawLine (x3, y3, x4, y4, paint);
        canvas.drawLine (x4, y4, x1, y1, paint);

        paint.setColor(CLR_BITMAP_RECT); // Semi-transparent white
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // Inset by 2 px so the 3 px stroke stays mostly inside the bitmap.
        Rect rAroundBitmap = new Rect (2, 2, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        canvas.drawRect(rAroundBitmap, paint);
    }

    private View.OnClickListener minusListener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            OnClickMinus ();
        }
    };

    private void OnClickMinus () {
        try {
            // Works on the text as a float with no lower bound, so 0.0 becomes -1.0. Text that
            // does not parse shows an error and leaves the field unchanged.
            float qty = Float.parseFloat(etQty.getText().toString()) - 1.0f;
            etQty.setText(Float.toString(qty));
        } catch (NumberFormatException e) {
            MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
        }
    }

    private View.OnClickListener plusListener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            OnClickPlus ();
        }
    };

    private void OnClickPlus () {
        try {
            float qty = Float.parseFloat(etQty.getText().toString()) + 1.0f;
            etQty.setText(Float.toString(qty));
        } catch (NumberFormatException e) {
            MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
        }
    }

    private View.OnClickListener saveListener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            OnClickSave ();
        }
    };

     private void OnClickSave () {

        String sBarcode, sTitle, sQty;
        // The barcode comes from the shown text, not the extras. It is passed as both the new
        // barcode and the match key for an update, so an update never changes the barcode.
        sBarcode = ((TextView)findViewById (R.id.barcode_text)).getText().toString();
        sTitle = etTitle.getText().toString();
        sQty = etQty.getText().toString();

        if (Helper.IsFloat(sQty) == false) {
            MyDialogs.ShowErrorDialog(R.string.msg_invalid_num, this, null);
            return;
        }

        double qty = Helper.GetFloat(sQty, 0.0f);

        boolean bRes;
        if (bExist)
            bRes = DataSymbolDecoder.dbm.UpdateItem(sTitle, sBarcode, barcodeType,
                                                    qty, sBarcode);
        else
            bRes = DataSymbolDecoder.dbm.AddItem(sTitle, sBarcode, barcodeType, qty);

        // On success the screen closes. On failure it stays open with an error, so the user can
        // try again.
        if (bRes)
            finish();
        else
            MyDialogs.ShowErrorDialog(R.string.msg_error_save_item, this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume in bulk scan mode adds one more to the quantity and schedules one more save.
        // A delay setting of 1.5 gives 1500 ms.
        if (Settings.bBulkScan) {
            OnClickPlus(); // Update quantity...
            mTimer.schedule(new FinishTimerTask(), (long) (Settings.fBulkScanDelay * 1000.0f));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops any saves still pending when the screen is destroyed.
        mTimer.cancel();
    }

    /**
     * Runs on the Timer's own thread and saves on the UI thread, unless the screen is already
     * closing, as after a save by hand.
     */
    class FinishTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing())
                        OnClickSave ();
                }
            });
        }
    }
}
