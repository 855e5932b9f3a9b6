package com.quanovex.gprintnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * The example: plays the Weex host's part. It hands the Application to WXEnvironment, reads the JSON
 * file named by -Dreceipt=FILE, and prints each receipt's bytes as hex, one receipt a line.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintReceipt {

    @Test
    public void print() throws Exception {
        WXEnvironment.sApplication = RuntimeEnvironment.getApplication();
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("receipt"))), StandardCharsets.UTF_8);
        JSONArray receipts = ESCPrint.setPrinter(JSON.parseObject(json));
        for (Object receipt : receipts) {
            StringBuilder line = new StringBuilder();
            for (Byte b : (Vector<Byte>) receipt) {
                line.append(line.length() == 0 ? "" : " ").append(String.format("%02x", b));
            }
            System.out.println(line);
        }
    }
}
