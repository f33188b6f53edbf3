/*
 * Parses every entitlement server response with one shared routine. That routine opens the result
 * element, records its httpResponseCode and errorCode, and hands each direct child element to a
 * per-call ChildReader. The ChildReader fills a response object captured by the anonymous class.
 * The shared routine always closes the stream, and only after the whole body is read does it throw
 * EntitlementException for an error result, so a caller's partly filled object is never returned.
 * Each reader must leave the parser on the child's end tag so the loop can step to the next child.
 * Receipt payloads go the other way, built as escaped XML text.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.purchasing.Receipt;
import com.adobe.ayv.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the entitlement server's XML responses (all wrapped in
 * {@code <result httpResponseCode errorCode>}) and writes its request bodies (see the README's
 * Formats section).
 */
@Singleton
public class EntitlementParser extends BaseXmlParser
{
    /** Reads one child element of the result; it must consume the element up to its end tag. */
    private interface ChildReader
    {
        /**
         * An XmlPullParserException thrown here reaches callers of parse as an IOException.
         */
        void read(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    @Inject
    public EntitlementParser() {}

    public String createReceiptPayload(Receipt receipt)
    {
        // The content escaper covers &, < and >, which is enough inside element text. Null fields
        // become empty elements rather than the text "null".
        Escaper escaper = XmlEscapers.xmlContentEscaper();
        return "<receipt><productId>" + escaper.escape(nullToEmpty(receipt.productId))
                + "</productId><orderId>" + escaper.escape(nullToEmpty(receipt.orderId))
                + "</orderId><purchaseToken>" + escaper.escape(nullToEmpty(receipt.purchaseToken))
                + "</purchaseToken></receipt>";
    }

    /** Reads a result that carries nothing but its attributes. */
    public void parseResult(InputStream in) throws IOException, EntitlementException
    {
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                // Each child is skipped whole, so unexpected content never breaks the parse.
                skipTag(parser);
            }
        });
    }

    public RegisterDeviceResponse parseRegisterDevice(InputStream in) throws IOException, EntitlementException
    {
        final RegisterDeviceResponse response = new RegisterDeviceResponse();
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                // A later deviceId or deviceTicket overwrites an earlier one; a missing one stays
                // null, which the caller checks.
                if ("deviceId".equals(parser.getName()))
                {
                    response.deviceId = readXmlText(parser);
                }
                else if ("deviceTicket".equals(parser.getName()))
                {
                    response.deviceTicket = readXmlText(parser);
                }
                else
                {
                    skipTag(parser);
                }
            }
        });
        return response;
    }

    /** {@code <entitlements><entitlement productId>signature, signingKeyId, accessTicket</entitlement>...} */
    public List<EntitlementDescriptor> parseEntitlements(InputStream in) throws IOException, EntitlementException
    {
        final List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                // Only an entitlements child is read and any other child of result is skipped.
                // Several entitlements children all add to the same list.
                if (!"entitlements".equals(parser.getName()))
                {
                    skipTag(parser);
                    return;
                }
                // nextTag returns END_TAG at </entitlements>, which ends the loop with the parser
                // on that end tag, as the ChildReader contract needs.
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if (!"entitlement".equals(parser.getName()))
                    {
                        skipTag(parser);
                        continue;
                    }
                    // Each entitlement is added even with fields missing; completeness is judged
                    // later by Entitlement.postConstruct.
                    EntitlementDescriptor descriptor = new EntitlementDescriptor();
                    descriptor.productId = parser.getAttributeValue(null, "productId");
                    // This inner loop stops on </entitlement>, leaving the outer loop to move on
                    // to the next sibling.
                    while (parser.nextTag() == XmlPullParser.START_TAG)
                    {
                        String name = parser.getName();
                        if ("signature".equals(name))
                        {
                            descriptor.signature = readXmlText(parser);
                        }
                        else if ("signingKeyId".equals(name))
                        {
                            descriptor.signingKeyId = readXmlText(parser);
                        }
                        else if ("accessTicket".equals(name))
                        {
                            descriptor.accessTicket = readXmlText(parser);
                        }
                        else
                        {
                            skipTag(parser);
                        }
                    }
                    entitlements.add(descriptor);
                }
            }
        });
        return entitlements;
    }

    /** {@code <offers><offer productId="...">label</offer>...</offers>} */
    public List<EntitlementService.Offer> parseOffers(InputStream in) throws IOException, EntitlementException
    {
        final List<EntitlementService.Offer> offers = new ArrayList<EntitlementService.Offer>();
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                if (!"offers".equals(parser.getName()))
                {
                    skipTag(parser);
                    return;
                }
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if ("offer".equals(parser.getName()))
                    {
                        String productId = parser.getAttributeValue(null, "productId");
                        // The label text is read even when productId is absent, so the parser
                        // still moves past the element. An offer without a productId is dropped,
                        // and an empty label shows the product id instead, e.g. <offer
                        // productId="p1"/> becomes Offer(p1, p1).
                        String label = readXmlTextNoFail(parser);
                        if (productId != null)
                        {
                            offers.add(new EntitlementService.Offer(productId, label.isEmpty() ? productId : label));
                        }
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
        });
        return offers;
    }

    /** @return the number of {@code <integrator>} elements inside {@code <integrators>}. */
    public int parseIntegrators(InputStream in) throws IOException, EntitlementException
    {
        // A one-element array lets the anonymous reader increment a count that the enclosing
        // method then returns.
        final int[] count = { 0 };
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                if (!"integrators".equals(parser.getName()))
                {
                    skipTag(parser);
                    return;
                }
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if ("integrator".equals(parser.getName()))
                    {
                        count[0]++;
                    }
                    // Every child, counted or not, is skipped whole so the parser ends on its end
                    // tag.
                    skipTag(parser);
                }
            }
        });
        return count[0];
    }

    /**
     * {@code <articlePreview enabled period threshold nextPeriodStart remainingPreviews>} with one
     * {@code <consumed>} element per article already previewed.
     */
    public ArticlePreviewResponse parseArticlePreview(InputStream in) throws IOException, EntitlementException
    {
        final ArticlePreviewResponse response = new ArticlePreviewResponse();
        parse(in, new ChildReader()
        {
            @Override
            public void read(XmlPullParser parser) throws XmlPullParserException, IOException
            {
                if (!"articlePreview".equals(parser.getName()))
                {
                    skipTag(parser);
                    return;
                }
                // Missing or unparsable attributes fall back to defaults: enabled is true only for
                // "true" in any case, threshold and remainingPreviews become 0, e.g.
                // threshold="abc" gives 0.
                response.enabled = "true".equalsIgnoreCase(parser.getAttributeValue(null, "enabled"));
                response.period = parser.getAttributeValue(null, "period");
                response.threshold = parseInt(parser.getAttributeValue(null, "threshold"), 0);
                response.remainingPreviews = parseInt(parser.getAttributeValue(null, "remainingPreviews"), 0);
                String nextPeriodStart = parser.getAttributeValue(null, "nextPeriodStart");
                // Longs.tryParse returns null on bad text, so nextPeriodStart="soon" gives 0
                // rather than an exception.
                Long next = nextPeriodStart != null ? Longs.tryParse(nextPeriodStart) : null;
                response.nextPeriodStart = next != null ? next : 0;
                while (parser.nextTag() == XmlPullParser.START_TAG)
                {
                    if ("consumed".equals(parser.getName()))
                    {
                        String id = readXmlText(parser);
                        // Null texts are not recorded in consumedPreviews.
                        if (id != null)
                        {
                            response.consumedPreviews.add(id);
                        }
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
        });
        return response;
    }

    /**
     * Reads the result element and hands each child to the reader. The stream is always closed.
     * A result with an errorCode, or with a code outside 200-299, throws EntitlementException.
     */
    private static EntitlementResponse parse(InputStream in, ChildReader reader) throws IOException, EntitlementException
    {
        EntitlementResponse response = new EntitlementResponse();
        try
        {
            XmlPullParser parser = createParser(in);
            // nextTag skips the XML declaration and whitespace; if the first token is anything
            // other than an element it throws XmlPullParserException, which is reported as
            // IOException below.
            parser.nextTag();
            if (!"result".equals(parser.getName()))
            {
                throw new IOException("Expected a result element, found " + parser.getName());
            }
            // A missing or non-numeric code becomes -1, which the range check below treats as an
            // error.
            response.httpResponseCode = parseInt(parser.getAttributeValue(null, "httpResponseCode"), -1);
            response.errorCode = parser.getAttributeValue(null, "errorCode");
            // The loop stops at </result>; each reader must consume its child so that nextTag
            // lands on the next sibling or on that end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                reader.read(parser);
            }
        }
        catch (XmlPullParserException e)
        {
            // Malformed XML reaches callers as an IOException, with the parser error as its cause.
            throw new IOException(e);
        }
        finally
        {
            // Close failures are ignored so they cannot replace the parse result or an earlier
            // exception.
            try
            {
                in.close();
            }
            catch (Exception ignored) {}
        }

        // The error check runs only after a complete read. For example, httpResponseCode 200 with
        // errorCode InvalidTicket still throws, while code 204 with no errorCode (or an empty one)
        // passes.
        if ((response.errorCode != null && !response.errorCode.isEmpty())
                || response.httpResponseCode < 200 || response.httpResponseCode > 299)
        {
            throw EntitlementException.fromResponse(response);
        }
        return response;
    }

    private static int parseInt(String value, int defaultValue)
    {
        // Ints.tryParse gives null for text that is not a decimal int or that overflows, e.g.
        // "3000000000", so those values also take the default.
        Integer result = value != null ? Ints.tryParse(value) : null;
        return result != null ? result : defaultValue;
    }

    private static String nullToEmpty(String value)
    {
        return value == null ? "" : value;
    }
}
