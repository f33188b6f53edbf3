/*
 * Routes web page console output into the viewer log: ERROR-level messages go out as errors and
 * every other level as debug, each line showing level, text, source and line number.
 */
package com.adobe.ayv.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;

/**
 * Chrome client of the viewer's web views: page console messages go to the viewer log.
 */
public class DpsWebChromeClient extends WebChromeClient {

    public DpsWebChromeClient() {
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final String format = "console %s: %s (%s:%d)";
        final Object[] args = { consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber() };
        if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            DpsLog.e(DpsLogCategory.WEBVIEW, format, args);
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, format, args);
        }
        // Returning true tells WebView the message was handled, so the default handling does not
        // print it as well.
        return true;
    }
}
