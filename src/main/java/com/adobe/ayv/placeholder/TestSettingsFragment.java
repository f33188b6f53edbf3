/*
 * Developer screen for settings. A checkbox reads and writes one boolean preference. showInfo
 * builds a text of the current project and endpoints on the background executor and posts it to
 * the UI thread, where it is shown only while the view still exists.
 */
package com.adobe.ayv.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.adobe.ayv.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Developer settings: shows the project and the endpoints in use, and toggles the tile download
 * progress display ("EnableTileDownloadUi", read by the article download).
 */
public class TestSettingsFragment extends Fragment
{
    /**
     * The key doubles as the checkbox label, so the screen shows the exact preference name.
     */
    private static final String ENABLE_TILE_DOWNLOAD_UI = "EnableTileDownloadUi";

    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    ThreadUtils _threadUtils;

    private TextView _infoView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        CheckBox tileUi = new CheckBox(getActivity());
        tileUi.setText(ENABLE_TILE_DOWNLOAD_UI);
        // Checked state is set before the listener is attached, so showing the stored value does
        // not write it back; an unset key shows as off.
        tileUi.setChecked(_preferencesService.getBoolean(ENABLE_TILE_DOWNLOAD_UI, false));
        tileUi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Every toggle writes the preference immediately; there is no save step.
                _preferencesService.setBoolean(ENABLE_TILE_DOWNLOAD_UI, isChecked);
            }
        });
        root.addView(tileUi);

        _infoView = new TextView(getActivity());
        root.addView(_infoView);
        showInfo();
        return root;
    }

    /**
     * The endpoints may need the configuration service, so they are read in the background.
     */
    private void showInfo()
    {
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final StringBuilder info = new StringBuilder();
                // These four values are read outside the try, so an exception from them is not
                // turned into the message line below.
                info.append("ProjectId: ").append(_settingsService.getProjectId())
                    .append("\nConfigurationService: ").append(_settingsService.getString("Endpoints/ConfigurationService"))
                    .append("\nMarketplace: ").append(_settingsService.getMarketplace())
                    .append("\nPreview: ").append(_settingsService.isPreview());
                // Only the endpoint lookups are guarded; a failure keeps the lines already built
                // and appends the exception's message.
                try
                {
                    info.append("\nDelivery: ").append(_settingsService.getDeliveryEndpoint())
                        .append("\nEntitlement: ").append(_settingsService.getEntitlementEndpoint())
                        .append("\nLogging: ").append(_settingsService.getLoggingEndpoint());
                }
                catch (Exception e)
                {
                    info.append("\nEndpoints unavailable: ").append(e.getMessage());
                }
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // _infoView is cleared in onDestroyView, so a result that comes back after
                        // the view is gone is dropped.
                        if (_infoView != null)
                        {
                            _infoView.setText(info);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        // Dropping the reference lets the background result detect the missing view and keeps the
        // old view from being held.
        _infoView = null;
        super.onDestroyView();
    }
}
