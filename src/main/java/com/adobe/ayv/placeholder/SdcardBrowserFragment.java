/*
 * Developer folder picker for sideloaded content. showDir is the single place the screen changes:
 * it sets the current folder, shows its path, enables "open" only for a folder ArticleViewUtils
 * recognises, and fills the list. The up button and list taps call showDir with the parent or a
 * subfolder, and "open" hands the current folder to CollectionActivity.
 */
package com.adobe.ayv.placeholder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.ayv.MainApplication;
import com.adobe.ayv.R;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.controller.ArticleViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Browses the device storage for a folder to sideload: one holding Article.xml or Folio.xml, or
 * folders of them. Opening it starts the CollectionActivity with the "sideload_dir" extra.
 */
public class SdcardBrowserFragment extends Fragment
{
    @Inject
    ArticleViewUtils _articleViewUtils;

    /**
     * Starts at the external storage root; it is replaced each time showDir runs.
     */
    private File _currentDir = Environment.getExternalStorageDirectory();
    /**
     * Kept in the same order as the adapter's rows, so a tapped row's position is also the index
     * of its folder here.
     */
    private final List<File> _subDirs = new ArrayList<File>();
    private ArrayAdapter<String> _adapter;
    private TextView _pathView;
    private Button _openButton;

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

        _pathView = new TextView(getActivity());
        root.addView(_pathView);

        Button upButton = new Button(getActivity());
        upButton.setText(R.string.sdcard_up);
        upButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // At the filesystem root there is no parent, and the tap does nothing.
                if (_currentDir.getParentFile() != null)
                {
                    showDir(_currentDir.getParentFile());
                }
            }
        });
        root.addView(upButton);

        _openButton = new Button(getActivity());
        _openButton.setText(R.string.sdcard_open);
        _openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openSideloaded(_currentDir);
            }
        });
        root.addView(_openButton);

        ListView listView = new ListView(getActivity());
        _adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                showDir(_subDirs.get(position));
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Runs last because showDir writes to the path view, the open button and the adapter
        // created above.
        showDir(_currentDir);
        return root;
    }

    /**
     * Lists the folder's subfolders; "open" is enabled only when the folder can be sideloaded.
     */
    private void showDir(File dir)
    {
        _currentDir = dir;
        _pathView.setText(dir.getAbsolutePath());
        _openButton.setEnabled(_articleViewUtils.getSideloadedDirectoryType(dir) != ArticleViewUtils.DirectoryType.NONE);

        _subDirs.clear();
        File[] files = dir.listFiles();
        // listFiles returns null for a folder that cannot be read, which shows as an empty list
        // instead of a crash.
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    _subDirs.add(file);
                }
            }
        }
        // File sorts by pathname, so folders appear in name order, e.g. "Article1" before
        // "article2" on systems that compare case first.
        Collections.sort(_subDirs);
        _adapter.clear();
        for (File subDir : _subDirs)
        {
            _adapter.add(subDir.getName());
        }
    }

    private void openSideloaded(File dir)
    {
        Intent intent = new Intent(getActivity(), CollectionActivity.class);
        intent.putExtra("sideload_dir", dir.getAbsolutePath());
        // The collection opens in a fresh task that replaces the current one, so Back from it does
        // not return to this browser or the test screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
