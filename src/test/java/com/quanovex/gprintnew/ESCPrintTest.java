/*
 * Feeds JSON print jobs through ESCPrint.setPrinter under Robolectric and checks the ESC/POS bytes
 * of each receipt, either the whole receipt as a hex string or byte runs found inside it. The
 * helpers print, hex and picture turn the returned array into something to compare. png builds a
 * 16 by 2 picture whose raster is known exactly, and the image tests feed it in as a data URI,
 * over HTTP, or rotated. The QR code and barcode image tests read the raster back out of the
 * bytes, and the QR code test decodes it again with ZXing.
 */
package com.quanovex.gprintnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Vector;

/**
 * Each job through ESCPrint.setPrinter, as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ESCPrintTest {

    /**
     * fastjson parses the single-quoted JSON used throughout these tests.
     */
    private static JSONArray print(String json) {
        return ESCPrint.setPrinter(JSON.parseObject(json));
    }

    private static String hex(Object receipt) {
        StringBuilder s = new StringBuilder();
        // Each element of the returned array is cast to the Vector<Byte> of one receipt.
        for (Byte b : (Vector<Byte>) receipt) {
            // Formatter adds 256 to a negative Byte for %x, so 0xBA prints as "ba", not as a
            // sign-extended int.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    /**
     * The first GS v 0 picture of the first receipt: {bytes a row, rows, offset of its data}.
     */
    private static int[] picture(Vector<Byte> bytes) {
        // There is no end test: a receipt without GS v 0 runs past the end, and Vector.get throws.
        for (int i = 0; ; i++) {
            if (bytes.get(i) == 0x1D && bytes.get(i + 1) == 0x76 && bytes.get(i + 2) == 0x30) {
                // xL xH and yL yH are read low byte first, each masked with 0xFF because Java
                // bytes are signed; 19 00 and c8 00 give 25 and 200.
                return new int[]{bytes.get(i + 4) & 0xFF | (bytes.get(i + 5) & 0xFF) << 8,
                        bytes.get(i + 6) & 0xFF | (bytes.get(i + 7) & 0xFF) << 8, i + 8};
            }
        }
    }

    /**
     * A 16 by 2 PNG: the first 8 dots of row 0 and the last dot of row 1 black, as raster "ff000001".
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        // Row 0 packs to ff 00 and row 1 to 00 01, hence "ff000001".
        bitmap.setPixel(15, 1, Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the pure black and white survive for the exact raster checks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String dataUri() {
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png());
    }

    @Test
    public void textReceipt() {
        // 'bottom' 2 gives the feed 1b6402, and 'cut' 1 gives 1d564201.
        String receipt = hex(print("{'ESC':[{'font':'bold','center':'center','text':'合计','bottom':'2','cut':'1'}]}").get(0));
        // init, rotation off, the font resets, bold, centred, GBK text, feed 2, cut
        assertEquals("1b40" + "1b5600" + "1b2d00" + "1b520f" + "1d4200" + "1b2000" + "1b2100" + "1d2100"
                + "1b2108" + "1b6101" + "bacfbcc6" + "1b6402" + "1d564201", receipt);
    }

    @Test
    public void severalReceiptsSkipNullOnes() {
        // The null entry yields no receipt, so only two come back.
        JSONArray receipts = print("{'ESC':[[{'text':'a'}],null,[{'text':'b'}]]}");
        assertEquals(2, receipts.size());
        assertEquals("1b40" + "1b5600" + "61" + "1b6400", hex(receipts.get(0)));
        assertEquals("1b40" + "1b5600" + "62" + "1b6400", hex(receipts.get(1)));
    }

    @Test
    public void cashDrawerPulseFirstOrLast() {
        // openbox 1 puts the ESC p pulse right after init, and 2 puts it after the last item.
        assertEquals("1b40" + "1b7000ffff" + "1b5600" + "61" + "1b6400", hex(print("{'openbox':1,'ESC':[{'text':'a'}]}").get(0)));
        assertEquals("1b40" + "1b5600" + "61" + "1b6400" + "1b7000ffff", hex(print("{'openbox':2,'ESC':[{'text':'a'}]}").get(0)));
    }

    @Test
    public void rawBytesAfterSetUpAndAfterEachItem() {
        // 256 becomes 00 when narrowed to a byte; leftMargin 8 is sent low byte first as 0800.
        String receipt = hex(print("{'leftMargin':8,'addArrayCmd':[[27,97,1],[256]],'ESC':[{'text':'a','cut':'0','addArrayCmd':[[10]]}]}").get(0));
        assertEquals("1b40" + "1d4c0800" + "1b6101" + "00" + "1b5600" + "61" + "1b6400" + "1d564200" + "0a", receipt);
    }

    @Test
    public void columns() {
        // 200 is sent as c800; the 10 columns, less 4 for the CJK title and 3 for "1.5", leave 3
        // spaces.
        String receipt = hex(print("{'ESC':[{'title':['a','b'],'left':[0,200]},{'title':['合计','1.5'],'pageWidth':'----------'}]}").get(0));
        // offset 0 sets motion units, 200 an absolute position; the CJK title counts 4 of the 10 columns
        assertEquals("1b40" + "1b5600" + "1d502b00" + "61" + "1b24c800" + "62" + "1b6400"
                + "1b5600" + "bacfbcc6" + "202020" + "312e35" + "1b6400", receipt);
    }

    @Test
    public void errorPaths() {
        // An empty job gives no receipts, and the unknown character set 'KOREA' must throw.
        assertEquals(0, print("{}").size());
        assertThrows(IllegalArgumentException.class, () -> print("{'ESC':[{'font':'bold','char':'KOREA'}]}"));
    }

    @Test
    public void pictureTypesFromDataUri() {
        String receipt = hex(print("{'ESC':[{'image':'" + dataUri() + "','width':'16','mode':1},"
                + "{'image':'" + dataUri() + "','width':'16','type':'1'},{'image':'" + dataUri() + "','width':'16','type':'2'}]}").get(0));
        // 'mode' 1 lands in GS v 0's m byte: 16 dots are 2 bytes a row, over 2 rows.
        assertTrue(receipt.contains("1d763001" + "0200" + "0200" + "ff000001"));
        // 'type' 1 sends GS v 0 with mode 0.
        assertTrue(receipt.contains("1d763000" + "0200" + "0200" + "ff000001"));
        // 'type' 2 goes through GS 8 L: p is the 4 raster bytes plus 10, giving 0e000000, the
        // width 16 is 1000, and GS ( L then prints the stored picture.
        assertTrue(receipt.contains("1d384c" + "0e000000" + "307030010131" + "1000" + "0200" + "ff000001" + "1d284c02003032"));
    }

    @Test
    public void pictureFromHttp() throws Exception {
        byte[] png = png();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String receipt = hex(print("{'ESC':[{'image':'http://127.0.0.1:" + server.getAddress().getPort() + "/p.png','width':'16'}]}").get(0));
            assertTrue(receipt.contains("1d763000" + "0200" + "0200" + "ff000001"));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void barcodes() {
        String receipt = hex(print("{'ESC':[{'barcode':'6901234567892','type':'EAN13','position':'BELOW','height':'60','width':'2'},"
                + "{'barcode':'012345678905','type':'UPCA','position':'BELOW','height':'60','width':'2'},"
                + "{'barcode':'AB12345678901234','type':'CODE128','position':'NO_PRINT','height':'60','width':'2'},"
                + "{'barcode':'A123456789012345','type':'CODE128','position':'NO_PRINT','height':'60','width':'2'},"
                + "{'barcode':'ABC','type':'CODE128','position':'ABOVE','height':'60','width':'2'}]}").get(0));
        // EAN13's 13 digits give the length 0d; height 60 is 3c.
        assertTrue(receipt.contains("1d4802" + "1d683c" + "1d7702" + "1d6b430d" + "36393031323334353637383932"));
        // The UPCA item must appear exactly once: one split point means one occurrence.
        assertEquals(1, receipt.split("1d6b410c").length - 1);
        // "{B" AB "{C" 12 34 56 78 90 12 34; an odd run leaves its first digit in B
        assertTrue(receipt.contains("1d6b490d" + "7b424142" + "7b43" + "0c22384e5a0c22"));
        // A, then 15 digits: the odd run keeps 1 in B and packs 23 45 67 89 01 23 45 into C, for
        // 13 data bytes.
        assertTrue(receipt.contains("1d6b490d" + "7b424131" + "7b43" + "172d435901172d"));
        // Without digits, 'ABC' stays in code set B, with HRI above (01).
        assertTrue(receipt.contains("1d4801" + "1d683c" + "1d7702" + "1d6b4905" + "7b42414243"));
    }

    @Test
    public void qrcode() {
        String receipt = hex(print("{'ESC':[{'qrcode':'hi','size':'6','errorlevel':'M'}]}").get(0));
        // Module size 6 becomes 06, and storing "hi" gives p = 2 + 3, that is 0500.
        assertEquals("1b40" + "1b5600" + "1d286b0300314531" + "1d286b0300314306" + "1d286b0500315030" + "6869"
                + "1d286b0300315130" + "1b6400", receipt);
    }

    @Test
    public void qrcodeImageDecodesBack() throws Exception {
        Vector<Byte> receipt = (Vector<Byte>) print("{'ESC':[{'qrcodeImage':'hello','width':'200','level':'H','margin':2}]}").get(0);
        int[] picture = picture(receipt);
        // 200 dots are 25 bytes a row.
        assertEquals(25, picture[0]);
        assertEquals(200, picture[1]);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Row i / 200 starts 25 bytes further on, and column i % 200 lies in byte i % 200 / 8
            // under mask 0x80 >> i % 8; since 200 is a multiple of 8, i % 8 equals the column % 8.
            boolean dark = (receipt.get(picture[2] + i / 200 * 25 + i % 200 / 8) & 0x80 >> i % 8) != 0;
            pixels[i] = dark ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        // ZXing must read the printed raster back to the encoded text.
        assertEquals("hello", new QRCodeReader().decode(bitmap).getText());
    }

    @Test
    public void barcodeImageShowsTextBelow() {
        String item = "{'ESC':[{'barcodeImage':'12345','width':'300','height':'60','isShowText':";
        int[] bars = picture((Vector<Byte>) print(item + "false}]}").get(0));
        int[] withText = picture((Vector<Byte>) print(item + "true}]}").get(0));
        assertEquals(60, bars[1]);
        // The text under the bars must add more than 5 rows to the 60 rows of bars.
        assertTrue(withText[1] > bars[1] + 5);
    }

    @Test
    public void customTextHasDarkDots() {
        // Hands the Application to WXEnvironment, as the Weex host would, before the custom text
        // is drawn.
        WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
        Vector<Byte> receipt = (Vector<Byte>) print("{'ESC':[{'customText':'Hello','fontSize':30,'bole':true}]}").get(0);
        int[] picture = picture(receipt);
        boolean dark = false;
        // Scans all x times y raster bytes from the data offset.
        for (int i = picture[2]; i < picture[2] + picture[0] * picture[1]; i++) {
            dark |= receipt.get(i) != 0;
        }
        assertTrue(dark);
    }

    @Test
    public void rotationTurnsClockwise() {
        // 16 by 2 turned 90 degrees is 2 by 16: row 0's black dots stand in column 1, row 1's in column 0
        String receipt = hex(print("{'ESC':[{'image':'" + dataUri() + "','width':'2','rotation':90}]}").get(0));
        // Width 2 is 1 byte a row over 16 rows (1000): rows 0 to 7 carry 0x40, rows 8 to 14 are
        // blank, and row 15 carries 0x80.
        assertTrue(receipt.contains("1d763000" + "0100" + "1000" + "4040404040404040" + "00000000000000" + "80"));
    }
}
