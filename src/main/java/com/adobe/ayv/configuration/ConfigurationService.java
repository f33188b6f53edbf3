/*
 * Fetches and caches the map of service endpoints for the viewer role. getEndpoints returns the
 * in-memory map and loads it on first use through refreshEndpoints. refreshEndpoints requests the
 * configuration service, parses the reply with the injected parser and passes the result to
 * setEndpoints. setEndpoints keeps the map and mirrors it into the ConfigurationPrefs shared
 * preferences, which getEndpoints falls back on when a request fails. All three methods
 * synchronize on the instance, so only one load runs at a time.
 */
package com.adobe.ayv.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.SharedPreferencesFactory;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigurationService
{
    @Inject ConfigurationParser _configParser;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject HttpUtils _httpUtils;

    @Inject
    public ConfigurationService()
    {
    }

    /**
     * Null until a fetch succeeds or cached preferences are loaded; this class never sets it back
     * to null.
     */
    private Map<String, String> _endpoints = null;

    public synchronized Map<String, String> getEndpoints(String configServiceEndpoint) throws IOException
    {
        if (_endpoints == null)
        {
            try
            {
                refreshEndpoints(configServiceEndpoint);
            }
            catch(IOException e)
            {
                // refreshEndpoints can fail before setEndpoints runs, leaving the map null, and
                // then the preference cache is the only source.
                if (_endpoints == null)
                {
                    // If the _endpoints are null (highly likely),
                    // let's try reading the cached endpoints in sharedPreferences
                    SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
                    // The unchecked cast relies on the preferences holding only the strings that
                    // setEndpoints writes.
                    final Map<String, String> endpoints = (Map<String, String>) prefs.getAll();
                    if(endpoints == null || endpoints.isEmpty())
                    {
                        // Nothing to use; throw the exception.
                        throw e;
                    }
                    // New HashMap in order to have a modifiable map
                    _endpoints = new HashMap<String, String>(endpoints);
                }
            }
        }

        return _endpoints;
    }

    public synchronized void refreshEndpoints(String configServiceEndpoint) throws IOException
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");

        // Builds a GET to the base URL followed by /1? and the encoded role=viewer query, so a
        // base B gives B/1?role=viewer.
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("role", "viewer"));
        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(configServiceEndpoint + "/1?" + _httpUtils.encodeUrlParameters(qparams))
                .get();
        Request request = builder.build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        // A non-2xx reply becomes an IOException carrying the body text, which getEndpoints turns
        // into a cache fallback.
        if (!response.isSuccessful()) throw new IOException(response.body().string());
        setEndpoints(_configParser.parseViewerRoles(response.body().byteStream()));
    }

    private synchronized void setEndpoints(Map<String, String> endpoints)
    {
        // If the endpoints that came back differ, let's cache them in sharedPrefs
        if(endpoints == null || !endpoints.equals(_endpoints))
        {
            // An empty parse result throws here and leaves both the field and the cache unchanged;
            // this unchecked exception is not caught by getEndpoints' IOException handler.
            if(endpoints == null || endpoints.isEmpty())
            {
                throw new IllegalArgumentException("Endpoints shouldn't be null");
            }
            _endpoints = endpoints;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first removes keys the new map no longer has, so the cache mirrors it
            // exactly.
            editor.clear();
            for(Map.Entry<String, String> entry : _endpoints.entrySet())
            {
                editor.putString(entry.getKey(), entry.getValue());
            }
            // apply writes to disk asynchronously, while the field already holds the new map.
            editor.apply();
        }
    }
}
