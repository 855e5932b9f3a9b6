/*
 * A replacement for the printer maker's ESC/POS command SDK, which no registry serves. It holds only the
 * members that ESCPrint calls, and each appends the real ESC/POS bytes to one vector.
 */
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Builds one ESC/POS command vector. Two-byte numbers go low byte first.
 */
public class EscCommand {

    private final Vector<Byte> command = new Vector<>();

    // The commands send each constant's ordinal unless it holds its own value.
    public enum ENABLE { OFF, ON }

    public enum FONT { FONTA }

    public enum WIDTH_ZOOM { MUL_1, MUL_2 }

    public enum HEIGHT_ZOOM { MUL_1, MUL_2 }

    public enum UNDERLINE_MODE { OFF }

    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW }

    public enum CHARACTER_SET {
        // ESC R has no table of its own for Canadian French, so it sends France's.
        USA(0), FRANCE(1), JAPAN(8), CHINA(15), CANADA_FRENCH(1);

        private final byte value;

        CHARACTER_SET(int value) {
            this.value = (byte) value;
        }
    }

    /**
     * The bytes so far, the very vector that later commands append to.
     */
    public Vector<Byte> getCommand() {
        return command;
    }

    public void addUserCommand(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public void addInitializePrinter() {
        addUserCommand(new byte[]{0x1B, 0x40});
    }

    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        addUserCommand(new byte[]{0x1B, 0x70, (byte) foot.ordinal(), t1, t2});
    }

    public void addSetLeftMargin(short n) {
        addUserCommand(new byte[]{0x1D, 0x4C, (byte) n, (byte) (n >> 8)});
    }

    public void addSetPrintingAreaWidth(short n) {
        addUserCommand(new byte[]{0x1D, 0x57, (byte) n, (byte) (n >> 8)});
    }

    public void addSetAbsolutePrintPosition(short n) {
        addUserCommand(new byte[]{0x1B, 0x24, (byte) n, (byte) (n >> 8)});
    }

    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        addUserCommand(new byte[]{0x1D, 0x50, x, y});
    }

    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        addUserCommand(new byte[]{0x1B, 0x56, (byte) enable.ordinal()});
    }

    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE underline) {
        addUserCommand(new byte[]{0x1B, 0x2D, (byte) underline.ordinal()});
    }

    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        addUserCommand(new byte[]{0x1D, 0x42, (byte) enable.ordinal()});
    }

    public void addSetRightSideCharacterSpacing(byte n) {
        addUserCommand(new byte[]{0x1B, 0x20, n});
    }

    public void addSelectJustification(JUSTIFICATION just) {
        addUserCommand(new byte[]{0x1B, 0x61, (byte) just.ordinal()});
    }

    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        addUserCommand(new byte[]{0x1B, 0x52, set.value});
    }

    /**
     * ESC ! n: bit 0 font, 3 emphasized, 4 double height, 5 double width, 7 underline.
     */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleheight, ENABLE doublewidth, ENABLE underline) {
        int n = font.ordinal() | emphasized.ordinal() << 3 | doubleheight.ordinal() << 4
                | doublewidth.ordinal() << 5 | underline.ordinal() << 7;
        addUserCommand(new byte[]{0x1B, 0x21, (byte) n});
    }

    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        addUserCommand(new byte[]{0x1D, 0x21, (byte) (width.ordinal() << 4 | height.ordinal())});
    }

    public void addText(String text) {
        addText(text, "GBK");
    }

    public void addText(String text, String charsetName) {
        addUserCommand(text.getBytes(Charset.forName(charsetName)));
    }

    public void addPrintAndFeedLines(byte n) {
        addUserCommand(new byte[]{0x1B, 0x64, n});
    }

    public void addCutAndFeedPaper(byte n) {
        addUserCommand(new byte[]{0x1D, 0x56, 66, n});
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        addUserCommand(new byte[]{0x1D, 0x48, (byte) position.ordinal()});
    }

    public void addSetBarcodeHeight(byte height) {
        addUserCommand(new byte[]{0x1D, 0x68, height});
    }

    public void addSetBarcodeWidth(byte width) {
        addUserCommand(new byte[]{0x1D, 0x77, width});
    }

    /**
     * GS k m n data, one byte a character (CODE128's code set C pairs are chars 0 to 99).
     */
    private void addBarcode(int m, String content) {
        byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
        addUserCommand(new byte[]{0x1D, 0x6B, (byte) m, (byte) data.length});
        addUserCommand(data);
    }

    public void addUPCA(String content) {
        addBarcode(65, content);
    }

    public void addUPCE(String content) {
        addBarcode(66, content);
    }

    public void addEAN13(String content) {
        addBarcode(67, content);
    }

    public void addEAN8(String content) {
        addBarcode(68, content);
    }

    public void addCODE39(String content) {
        addBarcode(69, content);
    }

    public void addITF(String content) {
        addBarcode(70, content);
    }

    public void addCODABAR(String content) {
        addBarcode(71, content);
    }

    public void addCODE93(String content) {
        addBarcode(72, content);
    }

    public void addCODE128(String content) {
        addBarcode(73, content);
    }

    /**
     * CODE128 data all in code set B.
     */
    public String genCodeB(String content) {
        return "{B" + content;
    }

    /**
     * CODE128 data that packs each even run of four or more digits into code set C, a digit pair a
     * character, and sends the rest in code set B. An odd run leaves its first digit in B.
     */
    public String genCode128(String content) {
        StringBuilder code = new StringBuilder();
        String set = "";
        int i = 0;
        while (i < content.length()) {
            int end = i;
            while (end < content.length() && content.charAt(end) >= '0' && content.charAt(end) <= '9') {
                end++;
            }
            boolean pairs = end - i >= 4 && (end - i) % 2 == 0;
            if (!set.equals(pairs ? "{C" : "{B")) {
                set = pairs ? "{C" : "{B";
                code.append(set);
            }
            if (pairs) {
                for (; i < end; i += 2) {
                    code.append((char) Integer.parseInt(content.substring(i, i + 2)));
                }
            } else {
                code.append(content.charAt(i++));
            }
        }
        return code.toString();
    }

    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, n});
    }

    public void addSelectSizeOfModuleForQRCode(byte n) {
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, n});
    }

    public void addStoreQRCodeData(String content) {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        int p = data.length + 3;
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, (byte) p, (byte) (p >> 8), 0x31, 0x50, 0x30});
        addUserCommand(data);
    }

    public void addPrintQRCode() {
        addUserCommand(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * GS v 0: the bitmap as a raster of width dots, m being the print mode.
     */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        byte[] data = toRaster(bitmap, width);
        int x = (width + 7) / 8;
        int y = data.length / x;
        addUserCommand(new byte[]{0x1D, 0x76, 0x30, (byte) mode, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)});
        addUserCommand(data);
    }

    public void drawImage(Bitmap bitmap, int width) {
        addRastBitImage(bitmap, width, 0);
    }

    /**
     * The raster stored in the graphics buffer (GS 8 L, function 112) and printed from it (GS ( L,
     * function 50).
     */
    public void drawJpgImage(Bitmap bitmap, int width) {
        byte[] data = toRaster(bitmap, width);
        int y = data.length / ((width + 7) / 8);
        int p = data.length + 10;
        addUserCommand(new byte[]{0x1D, 0x38, 0x4C, (byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24),
                0x30, 0x70, 0x30, 1, 1, 0x31, (byte) width, (byte) (width >> 8), (byte) y, (byte) (y >> 8)});
        addUserCommand(data);
        addUserCommand(new byte[]{0x1D, 0x28, 0x4C, 2, 0, 0x30, 0x32});
    }

    /**
     * The bitmap scaled to width dots with its aspect kept, one bit a dot, rows padded to whole bytes.
     * A dot prints where the pixel is dark; transparent pixels count as white.
     */
    private static byte[] toRaster(Bitmap bitmap, int width) {
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(bitmap, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        int x = (width + 7) / 8;
        byte[] data = new byte[x * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            if (Color.alpha(p) >= 128 && gray < 128) {
                data[i / width * x + i % width / 8] |= (byte) (0x80 >> i % width % 8);
            }
        }
        return data;
    }
}
