/*
 * Signs a user in against a direct entitlement server and returns the result as a
 * DirectEntitlementResponse. getToken has the parser build an XML credentials body and posts it
 * with the app id, app version and device id as query parameters. The parser then reads a
 * successful reply. Every path ends with a non-null response, and no request is made without
 * credentials.
 */
package com.adobe.ayv.entitlement;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService {

    /**
     * Used both as the request body type and as the Accept header value.
     */
    protected static final MediaType CONTENT_TYPE_XML = MediaType
            .parse("application/xml");
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService() {
    }

    /**
     * Make a request to the server to get an entitlement token for the user name
     * and password pair
     *
     * @param serviceUrl
     *            url for the entitlement service
     * @param userId
     *            user ID
     * @param password
     *            user password
     * @param resource
     *            app id sent with the request
     * @return The response containing the token
     * @throws java.io.IOException
     */
    public DirectEntitlementResponse getToken(String serviceUrl,
                                              String userId, String password, String resource) throws IOException {
        DirectEntitlementResponse response = null;

        // A null or empty user id or password skips the request and returns a default response
        // with httpResponseCode -1.
        if (!(Strings.isNullOrEmpty(userId)) && !(Strings.isNullOrEmpty(password))) {
            String payloadXml = _xmlParser.createCredentialsPayload(userId,
                    password);

            // HttpUtils encodes these parameters and appends them after the fixed path, so a
            // serviceUrl of base yields base/SignInWithCredentials?appId=..&appVersion=..&uuid=...
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("appId", resource));
            params.add(new BasicNameValuePair("appVersion", _deviceUtils
                    .getMarketingVersion()));
            params.add(new BasicNameValuePair("uuid", _deviceUtils
                    .getDeviceId()));

            Request httpRequest = _httpUtils
                    .createRequestBuilder()
                    .url(serviceUrl + "/SignInWithCredentials?"
                            + _httpUtils.encodeUrlParameters(params))
                    .post(RequestBody.create(CONTENT_TYPE_XML, payloadXml))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString()).build();

            // Runs synchronously on the calling thread; network failures propagate as IOException.
            Response httpResponse = _httpUtils.getHttpClient()
                    .newCall(httpRequest).execute();

            response = new DirectEntitlementResponse();
            // Only 2xx replies are parsed. For any other code, such as 401, the code is copied
            // into the response and the token stays null.
            if (httpResponse.isSuccessful()) {
                response = _xmlParser.parseSignInResponse(httpResponse.body()
                        .byteStream());
            } else {
                response.httpResponseCode = httpResponse.code();

                DpsLog.e(DpsLogCategory.ENTITLEMENT,
                        "Unsuccessful response code [%d] received from direct entitlement server.",
                        httpResponse.code());
            }

            // Falls back to a default response if the parser returns null.
            if (null == response) {
                response = new DirectEntitlementResponse();
            }
        } else {
            DpsLog.e(DpsLogCategory.ENTITLEMENT,
                    "username or password was null or empty");
           response = new DirectEntitlementResponse();
        }

       return response;
    }

}
