/*
 * Reuses the inline control bar as it is, except that the full-screen button gets a close icon and
 * exit text; what a press does is left to the listener.
 */
package com.adobe.ayv.content.overlays;

import android.content.Context;

import com.adobe.ayv.R;

/**
 * The control bar of the full-screen video: the same controls, with the full-screen button
 * leaving full screen.
 */
public class FullscreenCustomVideoControls extends CustomVideoControls {

    public FullscreenCustomVideoControls(Context context) {
        super(context);
        _fullscreenButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        _fullscreenButton.setContentDescription(context.getString(R.string.video_exit_fullscreen));
    }
}
