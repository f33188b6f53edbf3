/*
 * Developer screen with a row of buttons and one area below them. Each button swaps in a fresh
 * copy of its test fragment, so only one test screen is shown at a time and its state starts over
 * on every tap.
 */
package com.adobe.ayv.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.adobe.ayv.R;
import com.adobe.ayv.utils.DpsActivity;

/**
 * Developer screen opened from the drawer's test item: one button per test screen, shown below
 * them (sideload a folder, try a download, test settings).
 */
public class TestActivity extends DpsActivity
{
    /**
     * Generated once per process and shared by all instances, so a recreated activity uses the
     * same id the fragment manager saved.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.test_activity_title);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addButton(root, R.string.test_sideload, SdcardBrowserFragment.class);
        addButton(root, R.string.test_download_task, TestDpsDownloadTaskFragment.class);
        addButton(root, R.string.test_settings, TestSettingsFragment.class);

        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void addButton(LinearLayout root, int labelId, final Class<? extends Fragment> fragmentClass)
    {
        Button button = new Button(this);
        button.setText(labelId);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showFragment(fragmentClass);
            }
        });
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void showFragment(Class<? extends Fragment> fragmentClass)
    {
        // instantiate builds the fragment by its public no-argument constructor, so every test
        // fragment must keep one.
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName());
        // replace drops the previous test screen; nothing goes on the back stack, so Back leaves
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commit();
    }
}
