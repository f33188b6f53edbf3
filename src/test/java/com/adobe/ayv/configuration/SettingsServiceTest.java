/*
 * Reads the bundled application settings in two ways. LocalSettingsReader gives them raw, as a
 * flat string map keyed by slash-joined paths. The graph's SettingsService gives them typed,
 * through its getters.
 */
package com.adobe.ayv.configuration;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.model.enums.Marketplace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The keys read from the bundled res/raw/application_settings.xml, and how the service types them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
    @Test
    public void bundledSettings() {
        // Nested tags appear as slash-separated keys, and numeric values stay strings, as the
        // cache purge amount shows.
        Map<String, Object> raw = new LocalSettingsReader(MainApplication.getAppContext()).getSettings();
        assertEquals("sample-project", raw.get("ProjectId"));
        assertEquals("http://localhost:8642/config", raw.get("Endpoints/ConfigurationService"));
        assertEquals("GooglePlay", raw.get("Marketplace"));
        // Keys after the empty <GooglePlay/> tag are still read.
        assertEquals("portrait", raw.get("ScreenOrientation/Phone"));
        assertEquals("134217728", raw.get("CachePurgeAmount"));

        SettingsService settings = MainApplication.getApplication().getApplicationGraph().get(SettingsService.class);
        assertEquals("sample-project", settings.getProjectId());
        // The publication href is derived from the project id under /publication/.
        assertEquals("/publication/sample-project", settings.getPublicationHref());
        assertEquals(Marketplace.GOOGLE, settings.getMarketplace());
        assertEquals(Boolean.FALSE, settings.getBoolean("Analytics/ShowOptInDialog"));
        // getLong parses the stored string into a Long. A missing key gives null, as the last
        // three checks show for the string, boolean and integer getters.
        assertEquals(Long.valueOf(314572800L), settings.getLong("CachePurgeThreshold"));
        assertFalse(settings.isPreview());
        assertNull(settings.getString("Analytics/Missing"));
        assertNull(settings.getBoolean("Analytics/Missing"));
        assertNull(settings.getInteger("Missing"));
    }
}
