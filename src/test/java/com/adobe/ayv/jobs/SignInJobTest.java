/*
 * Drives the sign-in dialog and the sign-out restart through the drawer of a real collection
 * screen. drawerItem opens the drawer as the action bar would and finds a row by its text. frames
 * advances the main looper while drawing, so the slide animation ends and the rows are laid out.
 * dialog reads the dialog through its fragment's tag, which also lets the test wait for the dialog
 * to appear and to go. Each step builds on the state left by the one before: the dialog's fields,
 * then the signed-in drawer, then a restarted top-level screen.
 */
package com.adobe.ayv.jobs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.ayv.ContentServer;
import com.adobe.ayv.R;
import com.adobe.ayv.StartApp;
import com.adobe.ayv.auth.AuthenticationFragment;
import com.adobe.ayv.browseview.view.CardView;
import com.adobe.ayv.collectionview.CollectionActivity;
import com.adobe.ayv.collectionview.drawer.DrawerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the drawer's sign-in item opens the dialog, which rejects an empty field and a wrong
 * password and signs in with good credentials; the drawer's sign-out item restarts at the top level.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobTest {
    @Rule
    public ContentServer server = new ContentServer();

    @Test
    public void signInRejectsBadInputThenSignsInAndOut() throws Exception {
        final CollectionActivity activity = StartApp.launch();
        ContentServer.waitFor(() -> !StartApp.find(activity.getWindow().getDecorView(), CardView.class).isEmpty());
        // Waiting for cards first means the drawer is built from the loaded collection, not from
        // the splash state.
        drawerItem(activity, "Sign in").performClick();
        // The dialog is shown through a fragment transaction, so it is not there right after the
        // click.
        ContentServer.waitFor(() -> dialog(activity) != null);
        final AlertDialog dialog = dialog(activity);
        final EditText email = (EditText) dialog.findViewById(R.id.auth_email);
        final EditText password = (EditText) dialog.findViewById(R.id.auth_password);

        // With both fields empty, only the email error is expected, so email is checked before
        // password.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter your email address.", String.valueOf(email.getError()));
        email.setText("reader@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter your password.", String.valueOf(password.getError()));

        password.setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wrong password is rejected only after the server answers, so the error text is
        // awaited rather than asserted at once.
        ContentServer.waitFor(() -> "The email or password is not correct.".equals(String.valueOf(password.getError())));

        password.setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The fragment is removed when sign-in succeeds, so dialog() returning null marks success.
        ContentServer.waitFor(() -> dialog(activity) == null);

        drawerItem(activity, "Sign out").performClick();
        // A one-slot array lets the lambda hand back the intent it polls, since captured locals
        // must be effectively final.
        final Intent[] restart = new Intent[1];
        // The restart is recorded on the application's shadow, not the activity's, so it is read
        // from there.
        ContentServer.waitFor(() -> (restart[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        final CollectionActivity top = Robolectric.buildActivity(CollectionActivity.class, restart[0]).setup().get();
        ContentServer.waitFor(() -> !StartApp.find(top.getWindow().getDecorView(), CardView.class).isEmpty());
        assertEquals("Home", String.valueOf(top.getSupportActionBar().getTitle()));
        // drawerItem throws if no row matches, so this line alone asserts that "Sign in" is
        // offered again after sign-out.
        drawerItem(top, "Sign in");
    }

    /** Opens the drawer as the action bar's drawer button does and finds the row with that text. */
    private static TextView drawerItem(CollectionActivity activity, final String text) throws Exception {
        // Frames before the click let the activity lay out, and frames after let the drawer finish
        // opening.
        frames(activity);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity);
        final List<TextView> rows = StartApp.find(activity.findViewById(R.id.drawer_view), TextView.class);
        // Only rows whose text matches exactly are kept, and get(0) throws if none is left.
        rows.removeIf(row -> !text.contentEquals(row.getText()));
        return rows.get(0);
    }

    /** Runs a second of frames, drawing each as the screen would, so the drawer slides to rest. */
    private static void frames(CollectionActivity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out with a
        // non-zero width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 frames × 50 ms come to one second of looper time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    private static AlertDialog dialog(CollectionActivity activity) {
        AuthenticationFragment fragment = (AuthenticationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AuthenticationFragment");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
