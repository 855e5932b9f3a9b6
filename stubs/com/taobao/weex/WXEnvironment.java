/*
 * A plain stand-in for the Weex SDK, the host framework, which is not rebuilt: it holds the Application
 * that the host hands it at start.
 */
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {

    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
