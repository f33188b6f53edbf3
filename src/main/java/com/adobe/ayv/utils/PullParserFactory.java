/*
 * Supplies XML pull parsers from a lazily created singleton that holds one XmlPullParserFactory.
 * buildParser first asks Android's Xml helper for a parser and turns to the stored factory only if
 * that call throws AssertionError. Factory failures are rethrown as RuntimeException, so callers
 * handle no checked exceptions.
 */
package com.adobe.ayv.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;
    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser() {
        try {
            XmlPullParser parser = null;
            try {
                parser = Xml.newPullParser();
            }
            catch (java.lang.AssertionError ae) {
                // Ignored: fall back to the factory-built parser below
            }
            // The parser is null here only when the Android call threw.
            if (parser == null) {
                parser = _factory.newPullParser();
            }
            return parser;
        }
        catch (XmlPullParserException exc) {
            throw new RuntimeException(exc);
        }
    }
}
