/*
 * Turns an XML viewer-roles response into a map from endpoint name to endpoint text.
 * parseViewerRoles expects a root result element and walks its direct children. It skips apis and
 * any unknown tag, and merges each endpoints block read by parseEndpoints, which stores each child
 * element's name and text. Parser errors are rethrown as IOException, and the input stream is
 * closed on both success and failure.
 */
package com.adobe.ayv.configuration;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Internal implementation - DO NOT EXPOSE
 * This will parse the response from the configuration service for viewer roles
 */
@Singleton
class ConfigurationParser extends BaseXmlParser
{
    @Inject
    public ConfigurationParser()
    {
    }

    public Map<String, String> parseViewerRoles(InputStream in) throws IOException
    {
        Map<String, String> endpoints = new HashMap<String, String>();
        try
        {
            XmlPullParser parser = createParser(in);
            parser.nextTag();
            // A first element other than result throws XmlPullParserException, which is rethrown
            // below as IOException.
            parser.require(XmlPullParser.START_TAG, null, "result");
            // The loop ends at the first END_TAG at this level, the close of result, so each child
            // must be consumed whole by skipTag or parseEndpoints; text events are passed over.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String name = parser.getName();
                if(name.equals("apis"))
                {
                    skipTag(parser);
                }
                else if(name.equals("endpoints"))
                {
                    // Several endpoints blocks merge into one map, and a later duplicate key
                    // overwrites an earlier one.
                    endpoints.putAll(parseEndpoints(parser));
                }
                else
                {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                    skipTag(parser);
                }
            }
        }
        catch(XmlPullParserException e)
        {
            // Callers only see IOException, with the parse error kept as its cause.
            throw new IOException(e);
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(Exception e)
                {
                    // This could be either an NPE or an IOException;
                    // neither is relevant in the context of this method
                    // IOException should be handled by the caller
                }
            }
        }
        return endpoints;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while(parser.next () != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                // The child's element name becomes the key, so <edge>x</edge> gives edge -> x, and
                // a repeated name keeps its last value.
                endpoints.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }
        return endpoints;
    }
}
