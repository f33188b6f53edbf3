/*
 * Loads the app's bundled settings XML raw resource into a flat map whose keys are slash-joined
 * element paths. getSettings opens the resource and hands it to a nested parser built on
 * BaseXmlParser. A missing resource, a parse error or an I/O error is logged, and whatever was
 * read so far is returned. The parser descends only into the Android element and recurses through
 * nested elements, storing leaf text under paths such as Endpoints/ConfigurationService. Rendition
 * and PublicationIdChoice elements also become collections of Dimension or Pair values, and a
 * recognized store name under Marketplace is recorded as the Marketplace setting.
 */
package com.adobe.ayv.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.adobe.ayv.R;
import com.adobe.ayv.articlemodel.Dimension;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader
{
    /**
     * Used only to open the raw settings resource.
     */
    private Context _context;

    @Inject
    public LocalSettingsReader(Context context)
    {
        _context = context;
    }

    public Map<String, Object> getSettings()
    {
        // Returned even after a failure, so callers may get an empty or partial map instead of an
        // exception.
        Map<String, Object> settings = new HashMap<String, Object>();
        // Get the application's XML settings file
        try
        {
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        }
        catch (Resources.NotFoundException e)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        }
        catch (XmlPullParserException e)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser
    {
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(in);
            // Moves to the root start tag; a root named Settings is passed over, so its children
            // are examined next.
            parser.nextTag();
            try
            {
                int eventType = parser.getEventType();
                // The first END_TAG met at this level, the root's close, ends the loop, so each
                // child must be consumed through its own end tag by processAndroidTag or skipTag.
                while (eventType != XmlPullParser.END_TAG)
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                    {
                        String name = parser.getName();
                        if (!"Settings".equals(name))
                        {
                            if("Android".equals(name))
                            {
                                processAndroidTag(parser, settings);
                            } else {
                                skipTag(parser);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } finally {
                if(in != null)
                {
                    // Close failures are ignored so they don't replace a parse exception or a
                    // finished result.
                    try { in.close(); } catch(Exception e) {}
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            // Steps off the Android start tag so processSubTag starts inside it and stops at its
            // end tag.
            parser.next();
            processSubTag(parser, settings, "");
        }

        /**
         * Walks sibling elements until the enclosing end tag, building each key from
         * parentNodeName, which is empty or ends with a slash, plus the element name. Example:
         * <Endpoints><ConfigurationService>u</ConfigurationService></Endpoints> finds no text on
         * Endpoints, recurses with the prefix Endpoints/, and stores
         * Endpoints/ConfigurationService -> u.
         */
        @SuppressWarnings("unchecked")
        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String parentNodeName) throws XmlPullParserException, IOException
        {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();

                    // startsWith matches the SupportedRenditions/ prefix; attributes are read here
                    // while the parser still sits on the start tag, before the text read below.
                    if (parentNodeName.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                        processRenditionTag(parser, settings);
                    }
                    else if(parentNodeName.startsWith("Backdoor/PublicationIdChoices") && name.equals("PublicationIdChoice"))
                    {
                        processBackdoorPublicationIdsTag(parser, settings);
                    }
                    // Trimming makes whitespace-only content count as empty, so the element is
                    // treated as a container rather than stored as a value.
                    String text = readXmlTextNoFail(parser).trim();

                    if(parentNodeName.startsWith("Marketplace"))
                    {
                        // Only these three names under a Marketplace path set the Marketplace
                        // value, and the last one met wins.
                        if(name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))
                        {
                            settings.put("Marketplace", name);
                        }
                    }

                    if(!Strings.isNullOrEmpty(text))
                    {
                        settings.put(parentNodeName + name, text);
                    }
                    else
                    {
                        // Children are read under the extended prefix, for example Endpoints/.
                        processSubTag(parser, settings, parentNodeName + name + "/");
                    }
                }
                eventType = parser.next();
            }
        }

        @SuppressWarnings("unchecked")
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings)
        {
            // A missing attribute drops the rendition; non-numeric values are dropped at the
            // tryParse check below.
            final String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            final String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
            if(shortEdgeStr == null || longEdgeStr == null) return;

            final Integer shortEdge = Ints.tryParse(shortEdgeStr);
            final Integer longEdge = Ints.tryParse(longEdgeStr);
            if(shortEdge == null || longEdge == null) return;

            // Created on the first valid rendition, so the key stays absent when none parse.
            Collection<Dimension> renditions = (Collection<Dimension>) settings.get("SupportedRenditions");
            if(renditions == null)
            {
                renditions = new ArrayList<Dimension>();
                settings.put("SupportedRenditions", renditions);
            }
            try {
                // Dimension takes the long edge first, so ShortEdge=768 and LongEdge=1024 give
                // Dimension(1024, 768); if it throws IllegalArgumentException, the error is logged
                // and that rendition skipped.
                renditions.add(new Dimension(longEdge, shortEdge));
            }
            catch(IllegalArgumentException e)
            {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }

        @SuppressWarnings("unchecked")
        private static void processBackdoorPublicationIdsTag(XmlPullParser parser, Map<String, Object> settings)
        {
            // Both Name and Guid are required; each pair keeps them in that order in a list under
            // Backdoor/PublicationIdChoices, which is created on first use.
            final String nameStr = parser.getAttributeValue(null, "Name");
            final String guidStr = parser.getAttributeValue(null, "Guid");
            if(nameStr == null || guidStr == null) return;

            Collection<Pair<String, String>> publicationIdChoices = (Collection<Pair<String, String>>) settings.get("Backdoor/PublicationIdChoices");
            if(publicationIdChoices == null)
            {
                publicationIdChoices = new ArrayList<Pair<String, String>>();
                settings.put("Backdoor/PublicationIdChoices", publicationIdChoices);
            }
            try {
                publicationIdChoices.add(new Pair<String, String>(nameStr, guidStr));
            }
            catch(IllegalArgumentException e)
            {
                DpsLog.e(DpsLogCategory.SETTINGS, e);
            }
        }
    }
}
