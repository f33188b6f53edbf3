/*
 * Shared helpers for pull-parser XML readers and for timestamp parsing. createParser sets up a
 * non-namespace-aware parser over a stream, and readXmlText, readXmlTextNoFail and skipTag advance
 * that parser from a start tag. parseDateString parses timestamps through one shared
 * SimpleDateFormat under a lock.
 */
package com.adobe.ayv.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
	// CONSTANTS
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(String str, ParsePosition pos) {
			// Example: "2010-06-10T17:35:29Z" becomes "2010-06-10T17:35:29GMT", which the Z
			// pattern letter accepts as a general time zone.
			if(str.endsWith("Z")) {
				// DateFormat.parse does not accept 'Z' as time zone
				str = str.substring(0, str.length() - 1) + "GMT";
				// Now str = "2010-06-10'T'17:35:29GMT"
				return super.parse(str, pos);
			}
			// DateFormat.parse does not accept ':' in numeric time zones
			str = str.replaceFirst(":(?=[0-9]{2}$)", "");
			// The lookahead removes only a colon followed by exactly two final digits, so "+05:30"
			// becomes "+0530" while the time-of-day colons stay.
			return super.parse(str, pos);
		};
	};
	
	// ACCESSIBLE METHODS
	protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		return parser;		
	}
	
	protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = null;
		// Call this with the parser on a start tag. If text follows, it is returned and the parser
		// moves to the closing tag; for an empty element it returns null and leaves the parser on
		// the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
	
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = readXmlText(parser);
		if(result == null) {
			result = "";
		}
		return result;
	}
	
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // Call this with the parser on a start tag; depth counts open elements, so for <a><b/></a>
	    // it runs 1, 2, 1, 0 and stops on the matching </a>.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}

	public static Date parseDateString(String dateString) throws ParseException {
		if(dateString != null && !dateString.isEmpty()) {
			// SimpleDateFormat keeps mutable state while parsing, so all callers share the single
			// instance under this lock.
			synchronized (_dateParser) {
				return _dateParser.parse(dateString);
			}
		} else {
			return null;
		}
	}
}
