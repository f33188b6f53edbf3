/*
 * Builds the XML credentials body for a sign-in request and turns the XML sign-in reply into a
 * DirectEntitlementResponse. Parsing goes through the createParser, readXmlTextNoFail and skipTag
 * helpers of BaseXmlParser. The class holds no fields of its own.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class DirectEntitlementParser extends BaseXmlParser
{

    @Inject
    DirectEntitlementParser() {}

    public String createCredentialsPayload(String username, String password)
    {
        // Null credentials become empty strings, and XML content escaping then keeps special
        // characters from breaking the markup: a password a<b&c is sent as a&lt;b&amp;c.
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        String escapedUsername = escaper.escape((username == null) ? "" : username);
        String escapedPassword = escaper.escape((password == null) ? "" : password);
        return String.format(null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", new Object[] { escapedUsername, escapedPassword });
    }

    /**
     * A null stream yields a response left at its defaults: httpResponseCode -1, with a null token
     * and errorCode.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream responseStream)
            throws IOException
    {
        DirectEntitlementResponse response = new DirectEntitlementResponse();

        if (null != responseStream)
        {
            try
            {
                XmlPullParser parser = createParser(responseStream);

                // Reads events until the first END_TAG (3) and acts on each START_TAG (2). A
                // result element supplies the code and error attributes, authToken supplies the
                // token text, and any other element is skipped whole.
                while (parser.next() != 3)
                {
                    if (parser.getEventType() == 2)
                    {
                        String tagName = parser.getName();
                        if (tagName.equals("result"))
                        {
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        }
                        else if (tagName.equals("authToken"))
                        {
                            response.token = readXmlTextNoFail(parser);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                }
            }
            catch (XmlPullParserException e)
            {
                // Parse errors reach the caller as IOException, the only checked exception the
                // method declares.
                throw new IOException(e);
            }
            finally
            {
                // The stream is closed whether parsing succeeds or throws. Errors from close are
                // dropped, so they cannot replace the result or the original exception.
                if (null != responseStream) {
                    try
                    {
                        responseStream.close();
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        return response;
    }
}
