package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the pictures that ESCPrint prints: QR codes, barcodes and text.
 */
public class Utils {

    /**
     * type "qrcode": a width by width QR code of text, error correction from level. type "barcode": a
     * barcode of text in the ZXing format that barcodeType names (CODE_128 when absent), width by height,
     * and with isShowText the text under the bars. Both are black on white with a quiet zone of margin,
     * and null where the text can't be encoded.
     */
    public static Bitmap textToQrcodeBitmap(JSONObject object) {
        String text = object.getString("text");
        boolean barcode = "barcode".equals(object.getString("type"));
        int width = object.getIntValue("width");
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, object.getIntValue("margin"));
        if (!TextUtils.isEmpty(object.getString("level"))) {
            hints.put(EncodeHintType.ERROR_CORRECTION, object.getString("level"));
        }
        String barcodeType = object.getString("barcodeType");
        BitMatrix matrix;
        try {
            BarcodeFormat format = !barcode ? BarcodeFormat.QR_CODE
                    : TextUtils.isEmpty(barcodeType) ? BarcodeFormat.CODE_128 : BarcodeFormat.valueOf(barcodeType);
            matrix = new MultiFormatWriter().encode(text, format,
                    width, barcode ? object.getIntValue("height") : width, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        if (!barcode || !object.getBooleanValue("isShowText")) {
            return bitmap;
        }
        // The text goes setTextTop px under the bars, at setTextSize px.
        String align = object.getString("setTextAlign");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(object.getIntValue("setTextSize"));
        paint.setTextAlign("left".equals(align) ? Paint.Align.LEFT : "right".equals(align) ? Paint.Align.RIGHT : Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int top = h + object.getIntValue("setTextTop");
        Bitmap withText = Bitmap.createBitmap(w, top + (int) Math.ceil(metrics.descent - metrics.ascent), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(withText);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawText(text, "left".equals(align) ? 0 : "right".equals(align) ? w : w / 2f, top - metrics.ascent, paint);
        bitmap.recycle();
        return withText;
    }

    /**
     * The text drawn black on white through a TextView, as wide as its longest line. A fontSize of 0
     * keeps the view's size, and an empty fontPath its typeface.
     */
    public static Bitmap getXmlBitmap(Context context, String text, float fontSize, String fontPath, boolean strikeline, boolean underline, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        if (fontSize > 0) {
            view.setTextSize(fontSize);
        }
        view.setTypeface(TextUtils.isEmpty(fontPath) ? null : Typeface.createFromFile(fontPath), bold ? Typeface.BOLD : Typeface.NORMAL);
        view.setPaintFlags(view.getPaintFlags() | (strikeline ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | (underline ? Paint.UNDERLINE_TEXT_FLAG : 0));
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A new bitmap, the given one turned clockwise by degrees.
     */
    public static Bitmap setRotationBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
