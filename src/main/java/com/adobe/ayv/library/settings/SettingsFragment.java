/*
 * Builds the settings screen from a preference XML resource and prunes it to fit the current
 * configuration. The constructor pulls collaborators from the application's object graph. onCreate
 * inflates the hierarchy, looks up each preference by a key string from resources, wires the
 * privacy-policy click and analytics change listeners, fills the version summaries and removes
 * entries that do not apply, dropping the whole general group once it is empty. onActivityCreated
 * then calls refreshUi, which sets the storage entry's summary and enabled state from the selected
 * location, and a tap on that entry opens StorageSelectorFragment as a dialog. The preference
 * fields stay null until onCreate assigns them.
 */
package com.adobe.ayv.library.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.analytics.AnalyticsTracker;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.BackdoorUtils;
import com.adobe.ayv.utils.DeviceUtils;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.StorageLocation;
import com.adobe.ayv.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SettingsFragment extends PreferenceFragment {
    @Inject
    SettingsService _settingsService;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackdoorUtils _backdoorUtils;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    DeviceUtils _deviceUtils;

    private PreferenceScreen _mainPreferenceScreen = null;

    private PreferenceGroup _generalPreferenceGroup = null;
    private Preference _analyticsEnabledPreference = null;
    private Preference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private Preference _privacyPolicyPreference = null;

    private PreferenceGroup _aboutPreferenceGroup = null;
    private Preference _versionPreference = null;
    private Preference _buildPreference = null;

    private Preference _mockVersioningPreference = null;
    private ListPreference _endPointsListPreference = null;
    private ListPreference _publicationIdListPreference = null;

    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    public SettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy must be inflated before any findPreference call, since lookups against an
        // empty screen return null.
        addPreferencesFromResource(2131099648);

        _backdoorUtils.loadBackdoorFile();

        // Each lookup resolves a key string from resources; findPreference returns null for a key
        // the XML lacks, and the casts need the group and screen keys to name matching preference
        // types.
        _mainPreferenceScreen = (PreferenceScreen)findPreference(getResources().getString(2131230846));

        _generalPreferenceGroup = (PreferenceGroup)findPreference(getResources().getString(2131230841));
        _meteredDownloadPreference = findPreference(getResources().getString(2131230842));
        _analyticsEnabledPreference = findPreference(getResources().getString(2131230849));
        _storageLocationPreference = findPreference(getResources().getString(2131230848));
        _privacyPolicyPreference = findPreference(getResources().getString(2131230844));

        _aboutPreferenceGroup = (PreferenceGroup)findPreference(getResources().getString(2131230840));
        _versionPreference = findPreference(getResources().getString(2131230850));
        _buildPreference = findPreference(getResources().getString(2131230839));

        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            // No privacy policy is configured, remove the option
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        }
        else {
            // The URL is read again at click time rather than captured here. Tracking runs before
            // startActivity, so the click is recorded even if starting the browser activity
            // throws.
            _privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    _analyticsTracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);

                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }

        if (_settingsService.isPreview()) {
            // Preview builds don't offer the analytics option
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        }
        else {
            // Reflect the current analytics opt-in state in the UI
            ((CheckBoxPreference)_analyticsEnabledPreference).setChecked(_analyticsTracker.isOptedIn());

            // Only a Boolean value reaches setPrivacyStatus; returning true in every case lets the
            // checkbox store and show its new state.
            _analyticsEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        _analyticsTracker.setPrivacyStatus((Boolean) newValue);
                    }

                    return true;
                }
            });
        }

        // Hide the storage location and metered download settings
        _generalPreferenceGroup.removePreference(_storageLocationPreference);
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // The about group shows the marketing version on the version row and the client version on
        // the build row.
        String marketingVersion = _deviceUtils.getMarketingVersion();
        String clientVersion = _deviceUtils.getClientVersion();
        _versionPreference.setSummary(marketingVersion);
        _buildPreference.setSummary(clientVersion);

        // These three entries are looked up only to be removed at once, so they never appear; the
        // two casts need their keys to name list preferences.
        _mockVersioningPreference = findPreference(getResources().getString(2131230843));
        _endPointsListPreference = (ListPreference)findPreference(getResources().getString(2131230847));
        _publicationIdListPreference = (ListPreference)findPreference(getResources().getString(2131230845));

        _generalPreferenceGroup.removePreference(_mockVersioningPreference);
        _generalPreferenceGroup.removePreference(_endPointsListPreference);
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // Remove the general group if it has no preferences left
        if (_generalPreferenceGroup.getPreferenceCount() == 0) {
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        // refreshUi runs here, after onCreate has assigned _storageLocationPreference, which it
        // reads.
        super.onActivityCreated(savedInstanceState);

        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference == _storageLocationPreference) {
            // The tag check stops a second dialog when the entry is tapped again, and
            // executePendingTransactions commits the show at once so that check already sees the
            // first dialog.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment storageSelectorFragment = new StorageSelectorFragment();
                storageSelectorFragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
        }

        // Returning false leaves the click unconsumed, so the default preference handling still
        // runs.
        return false;
    }

    /**
     * Skips all work while the fragment is detached, because getResources needs an attached
     * fragment. For an internal location the summary is a fixed string. For a writable external
     * one it is the total-size format filled with the two parts of getReadableFileSize, and for an
     * unwritable one it is another fixed string. A null location leaves the entry unchanged.
     */
    private void refreshUi() {
        if (isAdded()) {
            StorageLocation selectedStorageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            if (selectedStorageLocation != null) {
                if (selectedStorageLocation.isInternal()) {
                    _storageLocationPreference.setSummary(2131230812);
                }
                else {
                    if (selectedStorageLocation.canWrite()) {
                        _storageLocationPreference.setSummary(String.format(getResources().getString(2131230815), _fileUtils.getReadableFileSize(selectedStorageLocation.getTotalBytes()).first, _fileUtils.getReadableFileSize(selectedStorageLocation.getTotalBytes()).second));
                    }
                    else {
                        _storageLocationPreference.setSummary(2131230813);
                    }
                }
                List<File> externalStorageDirs = _storageUtils.getExternalStorageDirs(null);
                // removeAll with a null singleton strips every null entry, so only real
                // directories count; the returned list must be mutable for this call.
                externalStorageDirs.removeAll(Collections.singleton(null));
                // The entry stays usable when any external directory exists or an external
                // location is selected; with internal storage selected and no external directories
                // it is disabled.
                _storageLocationPreference.setEnabled(externalStorageDirs.size() > 0 || !selectedStorageLocation.isInternal());
            }
        }
    }
}
