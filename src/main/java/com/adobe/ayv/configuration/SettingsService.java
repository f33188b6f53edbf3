/*
 * Exposes app settings, read once from the bundled settings file, together with service endpoints
 * obtained through the configuration service. The constructor loads the settings map, subscribes
 * to network changes and queues a background endpoint fetch. While the device is offline or the
 * fetch fails, each network change queues another attempt, and the first success unsubscribes.
 * Typed getters parse the stored strings on demand and return null when a value is absent or
 * unparsable. Endpoint getters pass the configured configuration-service URL to
 * ConfigurationService and pick a key from its map, choosing preview_edge when unpublished content
 * is shown.
 */
package com.adobe.ayv.configuration;

import com.adobe.ayv.model.enums.Marketplace;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.BackdoorUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.NetworkUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService
{
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;
    private ConfigurationService _configurationService;
    private HttpUtils _httpUtils;
    private Map<String, Object> _settings;
    /**
     * Filled on the first isPreview call; null means the setting has not been read yet.
     */
    private Boolean _isPreview = null;

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils,
                           BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService,
                           HttpUtils httpUtils)
    {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        // Loaded before the fetch is queued, because the runnable reads
        // Endpoints/ConfigurationService from this map.
        _settings = _localSettingsReader.getSettings();

        // Field initializers for the runnable and handler run before the constructor body, so both
        // are non-null when registered here.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        _backgroundExecutor.execute(_refreshEndpointsRunnable);
        // Computes and caches the preview flag once, so the HTTP helper and the endpoint choice
        // agree.
        _httpUtils.setIsPreview(isPreview());
    }

    public String getString(String path)
    {
        // A path holding a non-string value, such as the SupportedRenditions collection, throws
        // ClassCastException here.
        return (String) _settings.get(path);
    }

    public Integer getInteger(String path)
    {
        Integer intValue = null;
        String stringValue = getString(path);
        if(stringValue != null)
            intValue = Ints.tryParse(stringValue);

        return intValue;
    }

    public Long getLong(String string) {
        Long longValue = null;
        String stringValue = getString(string);
        if(stringValue != null )
            longValue = Longs.tryParse(stringValue);
        return longValue;
    }

    public Boolean getBoolean(String path)
    {
        Boolean booleanValue = null;
        String value = getString(path);
        if(value != null)
        {
            // Only true or false, in any letter case, map to a value; anything else, such as yes,
            // yields null.
            if("true".equalsIgnoreCase(value))
                booleanValue = true;
            else if("false".equalsIgnoreCase(value))
                booleanValue = false;
        }

        return booleanValue;
    }

    public String getProjectId()
    {
        return  getString("ProjectId");
    }

    public String getDeliveryEndpoint() throws IOException
    {
        // Either branch may run a blocking network fetch on first use, and a missing key returns
        // null.
        return isPreview() ?
            _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("preview_edge") :
            _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("edge");
    }

    public String getEntitlementEndpoint() throws IOException
    {
        return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException
    {
        return _configurationService.getEndpoints(getString("Endpoints/ConfigurationService")).get("logging");
    }

    public String getPublicationHref()
    {
        return "/publication/" + getString("ProjectId");
    }

    public String createDeliveryUrl(String relativePath) throws IOException
    {
        if(relativePath == null || relativePath.isEmpty())
        {
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        }
        String deliveryEndpoint = this.getDeliveryEndpoint();
        if(deliveryEndpoint == null)
        {
            throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        }
        return deliveryEndpoint + relativePath;
    }

    /**
     * @param path Delivery url to determine folder (everything up to the final "/" will be used) or the root (starts with "/")
     * @param value Relative path from which to create a full path. If it already contains a ":", assume it's an URL
     * @return The full URL
     */
    public String createDeliveryUrl(String path/*full delivery url*/, String value /*relative delivery path*/) throws IOException
    {
        // A value containing a colon is returned unchanged. A value starting with / is resolved
        // against the delivery endpoint. Any other value is appended to path's folder, so
        // .../issue/index.xml with img.png gives .../issue/img.png. If path has no slash, the
        // folder is empty and the value is returned alone.
        if(!value.contains(":"))
        {
            if(value.startsWith("/"))
            {
                value = createDeliveryUrl(value);
            }
            else
            {
                String folderUrl = path.substring(0, path.lastIndexOf("/") + 1);
                value = folderUrl + value;
            }
        }
        return value;
    }

    public Marketplace getMarketplace()
    {
        Marketplace theMarketplace;
        try
        {
            // A missing Marketplace value makes equals throw, which the catch turns into NONE, as
            // Amazon or Samsung also yield.
            if(getString("Marketplace").equals("GooglePlay"))
                theMarketplace = Marketplace.GOOGLE;
            else
                theMarketplace = Marketplace.NONE;
        }
        catch(Throwable e)
        {
            theMarketplace = Marketplace.NONE;
        }
        return theMarketplace;
    }

    public boolean isPreview()
    {
        if(_isPreview == null)
        {
            // A ShowUnpublishedContent value that is absent or other than true/false counts as
            // false.
            _isPreview = getBoolean("ShowUnpublishedContent");
            if(_isPreview == null)
            {
                _isPreview = false;
            }
        }
        return _isPreview;
    }

    private final Runnable _refreshEndpointsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // When offline nothing is done and the handler stays registered, so the next network
            // change retries.
            if(_networkUtils.isOnline())
            {
                try
                {
                    // Called only to fill the endpoint cache; once it is loaded, later calls
                    // return without a request.
                    _configurationService.getEndpoints(getString("Endpoints/ConfigurationService"));
                    // After success, network changes no longer queue fetches.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
                catch (IOException e)
                {
                    // Ignored; the fetch is retried on the next network change.
                }
            }
        }
    };

    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data)
        {
            // Every network change queues a run; overlapping runs are harmless because
            // getEndpoints is synchronized and returns the cached map after the first load.
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };
}
