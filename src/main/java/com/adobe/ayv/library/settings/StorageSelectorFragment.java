/*
 * Shows a dialog listing storage locations as radio rows and saves the user's pick. onCreate
 * subscribes to the storage-changed signal. onActivityCreated and each signal dispatch call
 * refreshUi, which loads locations on the background executor and hands the list to the UI thread,
 * where the adapter is notified. onCreateDialog binds the adapter to a ListView inside an
 * AlertDialog, and onItemClick writes the chosen volume id and capacity through StorageUtils
 * before dismissing. _locations stays null until the first load finishes, and the adapter treats
 * null as an empty list.
 */
package com.adobe.ayv.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.signal.Signal;
import com.adobe.ayv.utils.FileUtils;
import com.adobe.ayv.utils.PreferencesService;
import com.adobe.ayv.utils.StorageLocation;
import com.adobe.ayv.utils.StorageUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    BackgroundExecutor _executor;

    private List<StorageLocation> _locations;
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    public StorageSelectorFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribing here makes every later storage change reload the list through refreshUi.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refreshUi();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is inflated without a parent because the AlertDialog attaches it through
        // setView.
        ListView listView = (ListView) LayoutInflater.from(getActivity()).inflate(2130903082, null);
        listView.setAdapter(_storageAdapter);
        listView.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(2131230814);
        builder.setView(listView);

        AlertDialog dialog = builder.create();
        // A touch outside the dialog cancels it without changing the selection.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Internal storage is saved as a null volume id and null capacity, while external storage
        // saves its id and total bytes. Rows disabled by isEnabled deliver no click, so only
        // writable locations reach this method.
        StorageLocation storageLocation = (StorageLocation) _storageAdapter.getItem(position);
        if (storageLocation.isInternal()) {
            _storageUtils.setSelectedLocationVolumeId(null);
            _storageUtils.setSelectedLocationCapacity(null);
        }
        else {
            _storageUtils.setSelectedLocationVolumeId(storageLocation.getVolumeId());
            _storageUtils.setSelectedLocationCapacity(storageLocation.getTotalBytes());
        }

        // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws after
        // the activity has saved its state.
        dismissAllowingStateLoss();
    }

    private void refreshUi() {
        // getLocations runs on the background executor. _locations is assigned on the UI thread,
        // together with the adapter notification.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<StorageLocation> locations = _storageUtils.getLocations();

                // isAdded is checked after the background load; if the fragment was detached
                // meanwhile, the result is dropped.
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _locations = locations;
                            _storageAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    BaseAdapter _storageAdapter = new BaseAdapter() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A null convertView means a new row, so its child views are looked up once and cached
            // in the tag; recycled rows reuse them.
            if (convertView == null) {
                // Inflate the view
                convertView = LayoutInflater.from(getActivity()).inflate(2130903080, parent, false);

                // Create a view holder
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(2131624051);
                viewHolder.sizeView = (TextView) convertView.findViewById(2131624052);
                viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Use the view holder
            StorageLocation location = (StorageLocation) getItem(position);
            if (location.isInternal()) {
                viewHolder.titleView.setText(2131230817);
            }
            else {
                // External rows are titled with the same total-size format that SettingsFragment
                // uses for its storage summary.
                viewHolder.titleView.setText(String.format(getResources().getString(2131230815), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
            }

            // If the location is writable, fill the text with its free space
            if (location.canWrite()) {
                // Writable rows show free space at full opacity; unwritable rows get a fixed text
                // and are dimmed to 0.4.
                viewHolder.sizeView.setText(String.format(getResources().getString(2131230816), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
                convertView.setAlpha(1.0f);
            }
            else {
                viewHolder.sizeView.setText(getResources().getString(2131230818));
                convertView.setAlpha(0.4f);
            }

            // Select the last chosen location and update the radio button
            if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
                viewHolder.radioButton.setChecked(true);
            }
            else {
                viewHolder.radioButton.setChecked(false);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // This would fail on a null _locations, but getCount returns 0 then, so the ListView
            // asks for no items.
            return _locations.get(position);
        }

        @Override
        public int getCount() {
            return _locations == null ? 0 : _locations.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Unwritable locations are disabled, which keeps them from being clicked or selected.
            return ((StorageLocation) getItem(position)).canWrite();
        }
    };

    /**
     * Caches one row's child views, so getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        RadioButton radioButton;
    }
}
