/*
 * Every server call goes through request. It adds the app id, version and device uuid, a device
 * ticket obtained and cached by getDeviceTicket, and the stored sign-in token, then returns the
 * response body for EntitlementParser to read. The sign-in token lives in shared preferences.
 * Product entitlements, offers per element and the metering state are cached in memory, and the
 * entitlements are dropped on sign-in and sign-out. The cached lookups getExistingEntitlement,
 * getOffers and getArticlePreview never contact the server; the refresh and fetch methods fill
 * them. One changed signal broadcasts gained entitlements, a changed auth state and sign-in
 * becoming available.
 */
package com.adobe.ayv.entitlement;

import android.content.SharedPreferences;

import com.adobe.ayv.auth.AuthenticationProvider;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.model.ContentElement;
import com.adobe.ayv.model.factory.EntityFactory;
import com.adobe.ayv.purchasing.PurchasingService;
import com.adobe.ayv.purchasing.Receipt;
import com.adobe.ayv.signal.PropertyChange;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.signal.SignalFactory;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.SharedPreferencesFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the entitlement server named by the configuration service: signs the reader in and
 * out (it is the app's AuthenticationProvider), registers the device, keeps the entitlements
 * known for each product, the offers of each element, the metering (article preview) state, and
 * records store receipts. Nothing is entitled until the server says so. The README's Formats
 * section gives the request and response formats.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
    /** A product offered for sale, with the label to show for it. */
    public static class Offer
    {
        public final String productId;
        public final String label;

        public Offer(String productId, String label)
        {
            this.productId = productId;
            this.label = label;
        }
    }

    private static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
    /**
     * The sign-in token and the device registration live in separate preference files, so logout
     * removes the token but leaves the device registered.
     */
    private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
    private static final String KEY_AUTH_TOKEN = "entitlementTicket";
    private static final String DEVICE_PREFS = "DevicePrefs";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_DEVICE_TICKET = "deviceTicket";

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;
    @Inject
    EntitlementParser _parser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Null unless the marketplace has a store.
     */
    @Inject
    PurchasingService _purchasingService;

    /**
     * One signal is shared by all state changes; listeners tell them apart by the property name in
     * the PropertyChange.
     */
    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;

    /** Product id to entitlement or non-entitlement; guarded by itself. */
    private final Map<String, Entitlement> _entitlements = new HashMap<String, Entitlement>();
    /** Element id to the offers for its products; guarded by itself. */
    private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();
    /**
     * Replaced whole on each answer and volatile, so readers on other threads see the latest
     * response without locking.
     */
    private volatile ArticlePreviewResponse _articlePreview = new ArticlePreviewResponse();
    private volatile boolean _isAuthenticationEnabled = false;
    /**
     * Set by queueReregisterDevice and cleared only after a registration that returns a ticket, so
     * a failed registration is retried on the next request.
     */
    private volatile boolean _reregisterDevice = false;

    @Inject
    public EntitlementService(SignalFactory signalFactory)
    {
        _changedSignal = signalFactory.createSignal();
    }

    //*******************************************************************************
    //                         AuthenticationProvider
    //*******************************************************************************

    @Override
    public boolean isAuthenticationEnabled()
    {
        return _isAuthenticationEnabled;
    }

    @Override
    public boolean isAuthenticated()
    {
        // Reads preferences on every call, so the sign-in state survives restarts and reflects
        // setAuthToken at once.
        return getAuthToken() != null;
    }

    /**
     * Signs in through SignInWithCredentials. A rejected sign-in (an errorCode, or code 401/403)
     * returns false; any other answer without a token throws. On success the cached entitlements
     * are dropped and the reader's entitlements fetched.
     */
    @Override
    public boolean authenticate(String sUsername, String sPassword, String sOperationReference) throws Exception
    {
        // getEndpoint throws IOException before any network call when no endpoint is configured.
        DirectEntitlementResponse response = _directEntitlementService.getToken(getEndpoint(), sUsername, sPassword, _settingsService.getProjectId());
        if (Strings.isNullOrEmpty(response.token))
        {
            // Separates a rejected credential from a transport or server failure: code 401 with no
            // errorCode returns false, while code 500 with no errorCode throws.
            if (response.errorCode != null || response.httpResponseCode == 401 || response.httpResponseCode == 403)
            {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign-in rejected: %s (%d)", response.errorCode, response.httpResponseCode);
                return false;
            }
            throw new IOException("Sign-in failed with response code " + response.httpResponseCode);
        }

        setAuthToken(response.token);
        // Entitlements cached for the previous reader are dropped before fetching. getEntitlements
        // logs rather than throws, so a failed fetch still leaves the sign-in successful.
        clearEntitlements();
        getEntitlements();
        return true;
    }

    @Override
    public void logout()
    {
        // Sign-out drops every cached entitlement, so no product counts as entitled until the next
        // fetch; cached offers and the metering state are kept.
        setAuthToken(null);
        clearEntitlements();
    }

    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
    {
        return _changedSignal;
    }

    //*******************************************************************************
    //                         Entitlements
    //*******************************************************************************

    /**
     * @return the entitlement of the first listed product the reader is entitled to; else a
     * non-entitlement once every listed product has been checked; else null (not known yet, or no
     * product listed).
     */
    public Entitlement getExistingEntitlement(List<String> productIds)
    {
        // Remembers the last non-entitlement seen, which is returned only if every listed product
        // is known and none of them grants access; an empty list gives null.
        Entitlement nonEntitlement = null;
        synchronized (_entitlements)
        {
            for (String productId : productIds)
            {
                Entitlement entitlement = _entitlements.get(productId);
                // One unknown product means the answer is not final: any granting entitlement
                // among all the listed products is still returned, otherwise null. For example,
                // for [a, b] with a a non-entitlement and b unknown, the result is null.
                if (entitlement == null)
                {
                    return findEntitlement(productIds);
                }
                if (entitlement.isEntitlement())
                {
                    return entitlement;
                }
                nonEntitlement = entitlement;
            }
        }
        return nonEntitlement;
    }

    /** @return an entitlement among productIds, or null; caller holds _entitlements. */
    private Entitlement findEntitlement(List<String> productIds)
    {
        for (String productId : productIds)
        {
            Entitlement entitlement = _entitlements.get(productId);
            if (entitlement != null && entitlement.isEntitlement())
            {
                return entitlement;
            }
        }
        return null;
    }

    /**
     * Fetches all of the reader's entitlements. Errors are logged and give an empty list.
     */
    public List<Entitlement> getEntitlements()
    {
        try
        {
            // A null product list asks for everything the reader holds and records no
            // non-entitlements.
            return fetchEntitlements(null);
        }
        catch (IOException | EntitlementException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Fetching entitlements failed");
            return Collections.emptyList();
        }
    }

    /**
     * Asks the server about the given products; those it does not grant are recorded as
     * non-entitlements until clearNonEntitlements.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException, EntitlementException
    {
        if (productIds != null && !productIds.isEmpty())
        {
            // A null or empty list makes no request.
            fetchEntitlements(productIds);
        }
    }

    /**
     * Forgets the non-entitlements, so those products are asked about again.
     */
    public void clearNonEntitlements()
    {
        // The map's lock is held while iterating so concurrent fetches cannot change it mid-walk;
        // removal goes through the iterator, which avoids ConcurrentModificationException.
        synchronized (_entitlements)
        {
            Iterator<Entitlement> iterator = _entitlements.values().iterator();
            while (iterator.hasNext())
            {
                if (!iterator.next().isEntitlement())
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @param productIds the products to ask about, or null for all of the reader's entitlements
     */
    private List<Entitlement> fetchEntitlements(List<String> productIds) throws IOException, EntitlementException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (productIds != null)
        {
            // Products are sent comma-joined, e.g. [p1, p2] becomes productIds=p1,p2.
            params.add(new BasicNameValuePair("productIds", Joiner.on(',').join(productIds)));
        }
        // The network call and parsing run outside the lock, so lookups are not blocked on the
        // server.
        List<EntitlementDescriptor> descriptors = _parser.parseEntitlements(request("Entitlements", params, null));

        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        boolean gained = false;
        synchronized (_entitlements)
        {
            for (EntitlementDescriptor descriptor : descriptors)
            {
                Entitlement entitlement = _entityFactory.createEntitlement(descriptor);
                // Incomplete descriptors are dropped here. A product that was asked about but got
                // no complete answer is recorded as a non-entitlement below, unless the map
                // already holds an entry for it.
                if (entitlement.isEntitlement())
                {
                    Entitlement old = _entitlements.put(entitlement.getProductId(), entitlement);
                    // gained becomes true when a product that was unknown or a non-entitlement
                    // becomes entitled; replacing one entitlement with another does not count.
                    gained |= old == null || !old.isEntitlement();
                    entitlements.add(entitlement);
                }
            }
            if (productIds != null)
            {
                for (String productId : productIds)
                {
                    // Existing entries are left alone, so an earlier entitlement is not downgraded
                    // when the server omits the product.
                    if (!_entitlements.containsKey(productId))
                    {
                        _entitlements.put(productId, _entityFactory.createNonEntitlement());
                    }
                }
            }
        }
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Entitlements received: %d", entitlements.size());
        // The signal is dispatched outside the lock and only on a gain, so repeated identical
        // answers do not notify listeners.
        if (gained)
        {
            // A purchase, restore or sign-in may open what a paywall covers.
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "entitlements", null, entitlements, null));
        }
        return entitlements;
    }

    private void clearEntitlements()
    {
        synchronized (_entitlements)
        {
            _entitlements.clear();
        }
    }

    //*******************************************************************************
    //                         Offers, integrators, metering
    //*******************************************************************************

    /**
     * Fetches the offers for the element's products.
     */
    public void refreshOffers(ContentElement<?> element) throws IOException, EntitlementException
    {
        // An element with no products still records an empty list, replacing any offers fetched
        // for it before.
        List<Offer> offers = Collections.emptyList();
        List<String> productIds = element.getProductIds();
        if (!productIds.isEmpty())
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("productIds", Joiner.on(',').join(productIds)));
            offers = _parser.parseOffers(request("Offers", params, null));
        }
        synchronized (_offers)
        {
            // A failed request throws before this point, leaving the previously cached offers in
            // place.
            _offers.put(element.getId(), offers);
        }
    }

    /**
     * @return the offers last fetched for the element (empty when none are known).
     */
    public List<Offer> getOffers(ContentElement<?> element)
    {
        synchronized (_offers)
        {
            List<Offer> offers = _offers.get(element.getId());
            // A fresh list is returned, so callers may modify it without touching the cache.
            return offers != null ? new ArrayList<Offer>(offers) : new ArrayList<Offer>();
        }
    }

    /**
     * Asks which sign-in integrators the project has; sign-in is offered when there is one.
     */
    public void refreshIntegrators() throws IOException
    {
        boolean enabled;
        try
        {
            // Any integrator count above zero enables sign-in; a server error reaches callers as
            // an IOException with the EntitlementException as its cause.
            enabled = _parser.parseIntegrators(request("Integrators", new ArrayList<NameValuePair>(), null)) > 0;
        }
        catch (EntitlementException e)
        {
            throw new IOException(e);
        }
        // The signal fires only on a real change, e.g. false to true when the first integrator
        // appears.
        boolean old = _isAuthenticationEnabled;
        _isAuthenticationEnabled = enabled;
        if (old != enabled)
        {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", old, enabled, null));
        }
    }

    public void refreshMeteringInfo() throws IOException
    {
        try
        {
            // On failure, _articlePreview keeps its previous value.
            _articlePreview = _parser.parseArticlePreview(request("ArticlePreview", new ArrayList<NameValuePair>(), null));
        }
        catch (EntitlementException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Tells the server that the reader has read a preview of the (metered) article, and keeps
     * the metering state it answers with.
     */
    public void consumeArticlePreview(String articleId) throws IOException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("articleId", articleId));
        try
        {
            // The empty body makes this request a POST, because request posts for any non-null
            // body.
            _articlePreview = _parser.parseArticlePreview(request("ConsumeArticlePreview", params, ""));
        }
        catch (EntitlementException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * @return the metering state last received (previews disabled until one arrives).
     */
    public ArticlePreviewResponse getArticlePreview()
    {
        return _articlePreview;
    }

    //*******************************************************************************
    //                         Purchases
    //*******************************************************************************

    /**
     * Sends a store receipt to the server, which validates it and records the purchase.
     */
    public void addReceipt(Receipt receipt) throws EntitlementException, IOException
    {
        // The receipt travels as an XML POST body; parseResult only checks the result and throws
        // EntitlementException when the server rejects the receipt.
        _parser.parseResult(request("AddReceipt", new ArrayList<NameValuePair>(), _parser.createReceiptPayload(receipt)));
    }

    /**
     * Sends every receipt the store holds, then fetches the entitlements anew.
     */
    public void restorePurchases() throws IOException, EntitlementException
    {
        if (_purchasingService == null)
        {
            return;
        }
        List<Receipt> receipts = _purchasingService.getReceipts();
        if (receipts == null || receipts.isEmpty())
        {
            return;
        }
        for (Receipt receipt : receipts)
        {
            // The loop stops at the first rejected receipt, leaving later receipts unsent and the
            // cached entitlements unchanged.
            addReceipt(receipt);
        }
        // Non-entitlements are forgotten so restored products are no longer reported as not
        // entitled; the full fetch that follows then records the restored grants.
        clearNonEntitlements();
        fetchEntitlements(null);
    }

    //*******************************************************************************
    //                         Device and requests
    //*******************************************************************************

    /**
     * The device registers again before the next request.
     */
    public void queueReregisterDevice()
    {
        _reregisterDevice = true;
    }

    /**
     * Synchronized so that concurrent requests register the device once and share one ticket; the
     * same monitor guards the token write in setAuthToken.
     */
    private synchronized String getDeviceTicket() throws IOException, EntitlementException
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFS, 0);
        String ticket = prefs.getString(KEY_DEVICE_TICKET, null);
        if (ticket == null || _reregisterDevice)
        {
            // Registration carries only the base parameters because no ticket exists yet, and it
            // bypasses request, which would call back into this method.
            Request request = _httpUtils.createRequestBuilder()
                    .url(getEndpoint() + "/RegisterDevice?" + _httpUtils.encodeUrlParameters(getBaseParameters()))
                    .addHeader("Accept", CONTENT_TYPE_XML.toString())
                    .get().build();
            RegisterDeviceResponse response = _parser.parseRegisterDevice(execute(request));
            // A response without a ticket fails here, leaving the stored ticket and the reregister
            // flag unchanged, so the next request tries again.
            if (Strings.isNullOrEmpty(response.deviceTicket))
            {
                throw new IOException("Device registration returned no ticket");
            }
            // apply writes to disk in the background, but the ticket is returned directly, so this
            // request does not wait on the write.
            prefs.edit().putString(KEY_DEVICE_ID, response.deviceId).putString(KEY_DEVICE_TICKET, response.deviceTicket).apply();
            ticket = response.deviceTicket;
            _reregisterDevice = false;
        }
        return ticket;
    }

    /**
     * GETs (or, with a body, POSTs) {entitlement}/name with appId, appVersion, uuid, deviceTicket,
     * the auth token when signed in, and the extra parameters.
     */
    private InputStream request(String name, List<NameValuePair> extraParams, String xmlBody) throws IOException, EntitlementException
    {
        List<NameValuePair> params = getBaseParameters();
        // Getting the device ticket may first register the device, which is a separate network
        // call.
        params.add(new BasicNameValuePair("deviceTicket", getDeviceTicket()));
        String authToken = getAuthToken();
        if (authToken != null)
        {
            params.add(new BasicNameValuePair("authToken", authToken));
        }
        // The extra parameters follow the base ones in the query string.
        params.addAll(extraParams);

        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(getEndpoint() + "/" + name + "?" + _httpUtils.encodeUrlParameters(params))
                .addHeader("Accept", CONTENT_TYPE_XML.toString());
        if (xmlBody != null)
        {
            // All parameters stay in the query string even for a POST; the body carries only the
            // XML.
            builder.post(RequestBody.create(CONTENT_TYPE_XML, xmlBody));
        }
        else
        {
            builder.get();
        }
        return execute(builder.build());
    }

    private InputStream execute(Request request) throws IOException
    {
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        // A non-2xx HTTP status closes the body and throws. A successful status returns the open
        // stream, which EntitlementParser closes after checking the result element for errors.
        if (!response.isSuccessful())
        {
            response.body().close();
            throw new IOException("Entitlement request " + request.url().getPath() + " failed with code " + response.code());
        }
        return response.body().byteStream();
    }

    private List<NameValuePair> getBaseParameters()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appId", _settingsService.getProjectId()));
        params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
        return params;
    }

    /**
     * The endpoint is read on every call, so a changed setting applies to the next request.
     */
    private String getEndpoint() throws IOException
    {
        String endpoint = _settingsService.getEntitlementEndpoint();
        if (Strings.isNullOrEmpty(endpoint))
        {
            throw new IOException("No entitlement endpoint configured");
        }
        return endpoint;
    }

    private String getAuthToken()
    {
        return _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getString(KEY_AUTH_TOKEN, null);
    }

    /**
     * Stores (or with null removes) the token and dispatches "isAuthenticated" when it changes.
     */
    private void setAuthToken(String token)
    {
        boolean wasAuthenticated;
        synchronized (this)
        {
            // The previous state is read and the new token committed under one lock, so
            // wasAuthenticated matches the state this call replaced.
            wasAuthenticated = isAuthenticated();
            SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
            if (token != null)
            {
                editor.putString(KEY_AUTH_TOKEN, token);
            }
            else
            {
                editor.remove(KEY_AUTH_TOKEN);
            }
            // commit writes synchronously, so isAuthenticated sees the new token as soon as this
            // returns.
            editor.commit();
        }
        boolean isAuthenticated = token != null;
        // The signal is dispatched after the lock is released and only on a change; signing in
        // again while already signed in replaces the token silently.
        if (wasAuthenticated != isAuthenticated)
        {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", wasAuthenticated, isAuthenticated, null));
        }
    }
}
