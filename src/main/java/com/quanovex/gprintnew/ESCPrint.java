/*
 * Turns a JSON print request into ESC command bytes for a receipt printer, one byte vector per
 * receipt. setPrinter decides whether "ESC" holds one receipt or several and calls
 * sendReceiptWithResponse once per receipt. sendReceiptWithResponse walks each item of that
 * receipt in a fixed order: style, alignment, text, rendered images, barcodes, QR codes, feed, cut
 * and raw bytes. Images come from getbitmap, which reads a URL, a local file or a base64 string.
 * getStrlength sizes text for two-column lines.
 */
package com.quanovex.gprintnew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.EscCommand.FONT;
import com.gprinter.command.EscCommand.HEIGHT_ZOOM;
import com.gprinter.command.EscCommand.WIDTH_ZOOM;
import com.gprinter.command.LabelCommand;
import com.taobao.weex.WXEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ESCPrint {

    /**
     * The constructor is private because every member is static, so the class is never
     * instantiated.
     */
    private ESCPrint(){

    }

    /**
     * Returns one command vector per receipt, in input order; a missing or empty "ESC" gives an
     * empty array.
     */
    public static JSONArray setPrinter(JSONObject jsonObject){
        JSONArray result = new JSONArray();
        JSONArray escArray = jsonObject.getJSONArray("ESC");
        int openbox=jsonObject.getIntValue("openbox");
        if (null == escArray) {
            return result;
        }else if (escArray.size() > 0) {
            // If the first element is an object, the whole request is one receipt, and its
            // top-level leftMargin, printingAreaWidth and addArrayCmd apply.
            if ((escArray.get(0)) instanceof JSONObject) {
                   result.add(sendReceiptWithResponse(jsonObject,openbox));
            } else if ((escArray.get(0)) instanceof JSONArray) {
                for (int i = 0; i < escArray.size(); i++) {
                    // Only "ESC" is copied into the per-receipt object, so leftMargin,
                    // printingAreaWidth and top-level addArrayCmd are not carried into these
                    // receipts; openbox is still passed through.
                    JSONObject jsonObject_new = new JSONObject();
                    // A null sub-array is skipped, so it adds no entry to the result and later
                    // receipts shift up.
                    if (escArray.getJSONArray(i) == null) {
                        continue;
                    }
                    jsonObject_new.put("ESC", escArray.getJSONArray(i));
                   result.add(sendReceiptWithResponse(jsonObject_new,openbox));
                }

            }
        }
        return  result;
    }

    /**
     * 打印
     */
    public static Vector<Byte> sendReceiptWithResponse(JSONObject jsonObject, int openbox) {
       JSONArray escArray = jsonObject.getJSONArray("ESC");
        EscCommand esc = new EscCommand();
        // Initialization goes first so later settings are not reset by it.
        esc.addInitializePrinter();
        if(openbox==1)
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        Integer leftMargin = jsonObject.getInteger("leftMargin");
        if (leftMargin != null) {
            // The margin is narrowed to short, so values outside the short range wrap.
            esc.addSetLeftMargin(leftMargin.shortValue());
        }
        Integer printingAreaWidth = jsonObject.getInteger("printingAreaWidth");
        if (printingAreaWidth != null) {
            esc.addSetPrintingAreaWidth(printingAreaWidth.shortValue());
        }
        // Each inner array is appended as raw bytes after the setup commands and before any item.
        // Each int is cast to byte, so 200 is sent as 0xC8 and 256 as 0x00.
        JSONArray addArrayCmd = jsonObject.getJSONArray("addArrayCmd");
        if(addArrayCmd != null){
            for (int j = 0; j < addArrayCmd.size(); j++) {
                JSONArray jsonArray = addArrayCmd.getJSONArray(j);
                for (int i = 0; i < jsonArray.size(); i++) {
                    esc.getCommand().add((byte) jsonArray.getIntValue(i));
                }
            }
        }
       // Items are processed strictly in order, and inside one item the blocks below run in source
       // order. An item with both text and an image prints the text first.
       for(int i=0;i<escArray.size();i++){
           JSONObject  item=escArray.getJSONObject(i);
           String font=item.getString("font");
           String bottom=item.getString("bottom");
           String center=item.getString("center");
           JSONArray left=item.getJSONArray("left");
           String text=item.getString("text");
           JSONArray title=item.getJSONArray("title");
           String image=item.getString("image");
           String width=item.getString("width");
           String barcode=item.getString("barcode");
           String type=item.getString("type");
           String height=item.getString("height");
           String position=item.getString("position");
           String qrcode=item.getString("qrcode");
           String size=item.getString("size");
           String cut=item.getString("cut");
           int mode=item.getIntValue("mode");
           String level=item.getString("errorlevel");
           int reversemode=item.getIntValue("reversemode");
           int rightspacing=item.getIntValue("rightspacing");
           String pageWidth=item.getString("pageWidth");
           // "char" must match an EscCommand.CHARACTER_SET constant name exactly, because valueOf
           // throws IllegalArgumentException for any other name.
           String charset=item.getString("char")==null?"CHINA":item.getString("char");
           int rotatin=item.getIntValue("rotatin");
           int zoom=item.getIntValue("zoom");

           // "errorlevel" only drives the native QR code below; the generated QR and barcode
           // images read "level" instead.
           if(TextUtils.isEmpty(level)){
               level="L";
           }

           // Rotation is set on every item, so an item without "rotatin" turns rotation back off.
           esc.addTurn90ClockWiseRotatin(rotatin == 0 ? ENABLE.OFF : ENABLE.ON);

           // All style resets below happen only when "font" is present. An item without "font"
           // keeps the previous item's style, zoom and charset.
           if (!TextUtils.isEmpty(font)) {
               /**
                * 下划线
                */
               esc.addTurnUnderlineModeOnOrOff(EscCommand.UNDERLINE_MODE.OFF);

               /**
                * 字符集
                * 默认
                * CHINA
                * CANADA_FRENCH
                * USA
                * FRANCE
                * JAPAN
                */
               esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.valueOf(charset));
               /**
                * 反显打印
                */
               if (reversemode > 0) {
                   esc.addTurnReverseModeOnOrOff(reversemode == 0 ? ENABLE.OFF : ENABLE.ON);
               } else {
                   esc.addTurnReverseModeOnOrOff(ENABLE.OFF);
               }
               /**
                * 字距
                */
               if (rightspacing > 0) {
                   esc.addSetRightSideCharacterSpacing((byte) rightspacing);
               } else {
                   esc.addSetRightSideCharacterSpacing((byte) 0);

               }
               /**
                * 字体
                * FONTA
                * FONTB
                *
                * ENABLE.ON
                * ENABLE.OFF
                */
               esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
               // Mode and size are reset to plain single size first, so each font value starts
               // from the same state. An unknown font string prints plain text.
               esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);

               if (font.equals("bold")) {
                   esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF);
               }
               if (font.equals("max")) {
                   esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON, ENABLE.ON, ENABLE.OFF);
                   esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
               }
               if (font.equals("underline")) {
                   esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
               }
               if (font.equals("underline|bold")) {
                   esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF, ENABLE.OFF, ENABLE.ON);
               }
               /**
                * 放大
                */
               if (zoom > 0) {
                   byte[] bytes = new byte[]{(byte) 0x1D, 0x21, 00};
                   byte b = 0x10;
                   switch (zoom){
                       case 1:
                           b=0x11;
                           break;
                       case 2:
                           b=0x12;
                           break;
                       case 3:
                           b=0x13;
                           break;
                       case 4:
                           b=0x14;
                           break;
                       case 5:
                           b=0x15;
                           break;
                       case 6:
                           b=0x16;
                           break;
                       case 7:
                           b=0x17;
                           break;
                   }
                   bytes[2] = b;
                   esc.addUserCommand(bytes);
               }

           }
           /**
            * 居中
            */
           if (!TextUtils.isEmpty(center)) {
               // Values other than center, left and right leave the previous justification in
               // force.
               if (center.equals("center")) {
                   esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
               } else if (center.equals("left")) {
                   esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
               } else if (center.equals("right")) {
                   esc.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
               }
           }
           /**
            * 文本
            */
           if (!TextUtils.isEmpty(text)) {
               String charsetName=item.getString("charsetName");
               // Without "charsetName" the library's default encoding is used for the text.
               if(TextUtils.isEmpty(charsetName)){
                   esc.addText(text);
               } else{
                   esc.addText(text,charsetName);
               }
           }
           String customText=item.getString("customText");
           if(!TextUtils.isEmpty(customText)){
               // The keys "ubderline" and "bole" are read as they stand, so callers must send
               // those spellings.
               float fontSize=item.getFloatValue("fontSize");
               String fontPath=item.getString("fontPath");
               boolean strikeline=item.getBooleanValue("strikeline");
               boolean underline=item.getBooleanValue("ubderline");
               boolean bold=item.getBooleanValue("bole");
               // The text is drawn into a bitmap with the application context from WXEnvironment.
               // A null bitmap skips the block silently.
               Bitmap bitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(), customText,fontSize,fontPath,strikeline,underline,bold);
               if (null != bitmap) {
                   float f = item.getFloatValue("rotation");
                   if (f > 0) {
                       bitmap = Utils.setRotationBitmap(bitmap, f);
                   }
                   // The rendered text is drawn at its own pixel width. The bitmap is recycled
                   // afterwards to free its memory before the next item.
                   esc.drawImage(bitmap,bitmap.getWidth());
                   bitmap.recycle();
               }
           }
           /**
            * 左右排序
            */
           if (title != null && !title.isEmpty() && left != null) {
               for (int k = 0; k < title.size(); k++) {
                   int num = left.getInteger(k);
                   // A position of 0 sends motion units (43, 0) instead of an absolute position.
                   // Any other number moves the print head to that position before the entry's
                   // text.
                   if (num == 0) {
                       esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0);
                   }else
                       esc.addSetAbsolutePrintPosition((short) num);
                   esc.addText(title.getString(k));
               }
           }
           // This applies only to exactly two titles, and it runs in addition to the positioned
           // loop above when "left" is also given.
           if(!TextUtils.isEmpty(pageWidth)&&title!=null&&title.size()==2){
               String left_text=title.getString(0);
               String right_text=title.getString(1);
               // The character count of pageWidth is used, not its numeric value. For a
               // 10-character pageWidth, "ab" and "中" measure 2 and 2, so 6 spaces are inserted. A
               // negative result inserts none.
               int length=pageWidth.length()-getStrlength(left_text)-getStrlength(right_text);
               String spaces="";
               for (int j=0;j<length;j++){
                   spaces=spaces+" ";
               }
               esc.addText(left_text+spaces+right_text);
           }

           /**
            * 图片打印
            * type 0:单色位图打印
            *         1:光栅位图打印
            *         2:压缩数据的光栅位图打印
            */
           if (!TextUtils.isEmpty(image)) {
               // A null bitmap, from an unknown source or a failed download or decode, skips the
               // whole image block.
               Bitmap mBitmap = getbitmap(image);
               if (null != mBitmap) {
                   float f = item.getFloatValue("rotation");
                   if (f > 0) {
                       mBitmap = Utils.setRotationBitmap(mBitmap, f);
                   }
                   int types=0;
                   if(TextUtils.isEmpty(type)){
                       types=0;
                   }else {
                       // "type" must be a numeric string here, or parseInt throws. "width" must
                       // also be numeric for every branch below.
                       types=Integer.parseInt(type);
                   }
                   // Type 0 passes "mode" to addRastBitImage, type 1 uses drawImage and type 2
                   // uses drawJpgImage. Any other number prints nothing but still recycles the
                   // bitmap.
                   if (types == 0) {
                       esc.addRastBitImage(mBitmap, Integer.parseInt(width), mode);
                   } else if (types == 1) {
                       esc.drawImage(mBitmap, Integer.parseInt(width));
                   } else if (types == 2) {
                       esc.drawJpgImage(mBitmap, Integer.parseInt(width));
                   }
                   mBitmap.recycle();
               }
           }
           /**
            * 二维码生成图片打印
            */
           String qrcodeImage=item.getString("qrcodeImage");
           if (!TextUtils.isEmpty(qrcodeImage)) {
               JSONObject object=new JSONObject();
               // Width is passed as the raw string here, while the barcode image below passes it
               // as an int.
               object.put("width",width);
               object.put("level",item.getString("level"));
               object.put("text",qrcodeImage);
               object.put("margin",item.getIntValue("margin"));
               object.put("type","qrcode");
               Bitmap mBitmap = Utils.textToQrcodeBitmap(object);
               if (null != mBitmap) {
                   float f = item.getFloatValue("rotation");
                   if (f > 0) {
                       mBitmap = Utils.setRotationBitmap(mBitmap, f);
                   }
                   int types=0;
                   if(TextUtils.isEmpty(type)){
                       types=0;
                   }else {
                       types=Integer.parseInt(type);
                   }
                   if (types == 0) {
                       esc.addRastBitImage(mBitmap, Integer.parseInt(width), mode);
                   } else if (types == 1) {
                       esc.drawImage(mBitmap, Integer.parseInt(width));
                   } else if (types == 2) {
                       esc.drawJpgImage(mBitmap, Integer.parseInt(width));
                   }
                   mBitmap.recycle();
               }
           }
           String barcodeImage=item.getString("barcodeImage");
           if (!TextUtils.isEmpty(barcodeImage)) {
               JSONObject object=new JSONObject();
               object.put("width",item.getIntValue("width"));
               object.put("height",item.getIntValue("height"));
               object.put("level",item.getString("level"));
               object.put("text",barcodeImage);
               object.put("margin",item.getIntValue("margin"));
               object.put("type","barcode");
               object.put("barcodeType",item.getString("barcodeType"));
               object.put("isShowText",item.getBooleanValue("isShowText"));
               object.put("setTextAlign",item.getString("setTextAlign"));
               // A missing or zero setTextSize defaults to 22, and a missing or zero setTextTop
               // defaults to 5.
               object.put("setTextSize",item.getIntValue("setTextSize")==0?22:item.getIntValue("setTextSize"));
               object.put("setTextTop",item.getIntValue("setTextTop")==0?5:item.getIntValue("setTextTop"));
               Bitmap mBitmap = Utils.textToQrcodeBitmap(object);
               if (null != mBitmap) {
                   float f = item.getFloatValue("rotation");
                   if (f > 0) {
                       mBitmap = Utils.setRotationBitmap(mBitmap, f);
                   }
                   int types=0;
                   if(TextUtils.isEmpty(type)){
                       types=0;
                   }else {
                       types=Integer.parseInt(type);
                   }
                   if (types == 0) {
                       esc.addRastBitImage(mBitmap, Integer.parseInt(width), mode);
                   } else if (types == 1) {
                       esc.drawImage(mBitmap, Integer.parseInt(width));
                   } else if (types == 2) {
                       esc.drawJpgImage(mBitmap, Integer.parseInt(width));
                   }
                   mBitmap.recycle();
               }
           }
           /**
            * 条码
            */
           if (!TextUtils.isEmpty(barcode)) {
               // "position" must be present when "barcode" is set, since equals is called on it.
               // Unknown values leave the HRI position unchanged.
               if (position.equals("BELOW")) {
                   esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
               }
               if (position.equals("NO_PRINT")) {
                   esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
               }
               if (position.equals("ABOVE")) {
                   esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
               }
               // Height and width are parsed and then cast to byte, so 300 becomes 44.
               int barcodeHeight = Integer.parseInt(height);
               int barcodeWidth = Integer.parseInt(width);
               esc.addSetBarcodeHeight((byte) barcodeHeight);
               //Set width
               esc.addSetBarcodeWidth((byte) barcodeWidth);
               // Here "type" is a symbology name, unlike the numeric type used for images. Codes
               // shorter than 15 characters go through genCodeB and longer ones through
               // genCode128.
               if (type.equals("CODE128")) {
                   if (barcode.length() < 15) {
                       esc.addCODE128(esc.genCodeB(barcode));
                   } else {
                       esc.addCODE128(esc.genCode128(barcode));
                   }

               }
               if (type.equals("CODE93")) {
                   esc.addCODE93(barcode);

               }
               if (type.equals("CODE39")) {
                   esc.addCODE39(barcode);
               }
               if (type.equals("UPCA")) {
                   esc.addUPCA(barcode);
               }

               if (type.equals("UPCE")) {
                   esc.addUPCE(barcode);
               }

               if (type.equals("EAN13")) {
                   esc.addEAN13(barcode);
               }
               if (type.equals("EAN8")) {
                   esc.addEAN8(barcode);

               }
               if (type.equals("ITF")) {
                   esc.addITF(barcode);
               }
               // A type matching none of the names still sends the height and width commands but
               // no barcode.
               if (type.equals("CODABAR")) {
                   esc.addCODABAR(barcode);
               }
           }

           /**
            * 二维码图片
            */
           if (!TextUtils.isEmpty(qrcode)) {

               // L, M, Q and H map to the characters '0' to '3'. Any other level falls back to
               // '0'.
               byte bytes='0';
               if(level.equals("L")){
                   bytes='0';
               }
               if(level.equals("M")){
                   bytes='1';
               }
               if(level.equals("Q")){
                   bytes='2';
               }
               if(level.equals("H")){
                   bytes='3';
               }
               esc.addSelectErrorCorrectionLevelForQRCode(bytes);
               // "size" must be numeric when "qrcode" is set, and it is cast to byte.
               esc.addSelectSizeOfModuleForQRCode((byte) Integer.parseInt(size));
               esc.addStoreQRCodeData(qrcode);
               esc.addPrintQRCode();
           }
           /**
            * 打印并走纸
            */
           if (!TextUtils.isEmpty(bottom)) {
               // Every item ends by printing its buffered content. With no "bottom", zero extra
               // lines are fed.
               esc.addPrintAndFeedLines((byte) Integer.parseInt(bottom));
           } else {
               esc.addPrintAndFeedLines((byte) 0);
           }
           if (!TextUtils.isEmpty(cut)) {
               esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));
           }
           // The item's raw bytes are appended after its feed and cut, with the same byte casting
           // as the top-level list.
           JSONArray addArrayCmdI = item.getJSONArray("addArrayCmd");
           if(addArrayCmdI != null){
               for (int j = 0; j < addArrayCmdI.size(); j++) {
                   JSONArray jsonArray = addArrayCmdI.getJSONArray(j);
                   for (int n = 0; n < jsonArray.size(); n++) {
                       esc.getCommand().add((byte) jsonArray.getIntValue(n));
                   }
               }
           }
        }
        if(openbox==2)
            esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
        // The EscCommand's own vector is returned after the optional trailing addGeneratePlus.
        return esc.getCommand();
    }

    /**
     * Returns null when the source cannot be read or matches none of the three cases.
     */
    public static Bitmap getbitmap(String imageUri) {
        //显示网络上的图片
        Bitmap bitmap = null;
        // Any string containing "http" is treated as a URL, which also covers https.
        if (imageUri.indexOf("http") >= 0||imageUri.indexOf("https") >= 0) {
            HttpURLConnection conn = null;
            try {
                URL myFileUrl = new URL(imageUri);
                conn = (HttpURLConnection) myFileUrl
                        .openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }else if(imageUri.startsWith("/storage")||imageUri.startsWith("storage")||
                imageUri.startsWith("/data")||
                (imageUri.startsWith("data")&&imageUri.indexOf("base64")<1)){
            File file = new File(imageUri);
            // A missing file returns null immediately. A file BitmapFactory cannot decode also
            // yields null.
            if (!file.exists())
                return null;
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }else if(imageUri.indexOf("base64")>0){
            bitmap=stringToBitmap(imageUri);
        }
        return bitmap;
    }

    /**
     * Measures display width: each character in the range U+0391 to U+FFE5 counts 2, and every
     * other character counts 1. For example, "ab中" gives 1 + 1 + 2 = 4.
     */
    public static int getStrlength(String str) {
        int valueLength = 0;
        String chinese = "[\u0391-\uFFE5]";
// 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
        for (int i = 0; i < str.length(); i++) {
// 获取一个字符
            String temp = str.substring(i, i + 1);
// 判断是否为中文字符
            if (temp.matches(chinese)) {
// 中文字符长度为2
                valueLength += 2;
            } else {
// 其他字符长度为1
                valueLength += 1;
            }
        }
        return valueLength;
    }

    public static Bitmap stringToBitmap(String string) {
        //将字符串转换成Bitmap类型
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Only the text after the first comma is decoded, so "data:image/png;base64,AAAA"
            // decodes "AAAA". A string with no comma throws inside the try and returns null.
            String[] imgs = string.split(",");
            bitmapArray = Base64.decode(imgs[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
                    bitmapArray.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
