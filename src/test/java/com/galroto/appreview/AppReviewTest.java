/*
 * Drives the review-prompt plug-in through the example activity under Robolectric and checks the
 * appreview_preferences store and the dialogs shown. Each launch builds a new ExampleActivity
 * whose onCreate starts AppReview, sets a launch trigger of 5 and calls ShowTrigger, so one launch
 * counts both a launch and a call. reviewDialog picks the prompt out of all shown dialogs by its
 * title, and click presses a button and then drains the main looper so that the button's listener
 * has run before the preferences are read. Tests seed counters straight into the preferences to
 * reach each trigger case.
 */
package com.galroto.appreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galroto.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppReviewTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used to backdate the stored install
     * date.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appreview_preferences", Context.MODE_PRIVATE);
    }

    // One launch of the game: the example activity starts the plug-ins
    private static ExampleActivity launch() {
        // setup() runs onCreate through onResume, so each call is one full start of the game and
        // runs ExampleActivity's AppReview calls once.
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    // The review dialog, if it is showing (other plug-ins may show dialogs of their own)
    private static AlertDialog reviewDialog() {
        // Matching on mDialogTitle keeps other plug-ins' dialogs out, so the prompt is found only
        // while its title equals mDialogTitle; null means no prompt is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && AppReview.mDialogTitle.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void click(int button) {
        reviewDialog().getButton(button).performClick();
        // An AlertDialog button delivers its click through a handler message, so the looper is
        // drained before the listener's preference writes are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startupCountsLaunchesKeepsInstallDateAndShowsOnTheFifth() {
        for (int i = 1; i <= 4; ++i) {
            launch();
            assertNull(reviewDialog());
        }
        // The first launch records the install time; the fifth must keep that value rather than
        // write a new one.
        long installed = prefs().getLong("aprev_install_date", 0);
        assertTrue(installed > 0);
        assertEquals(4, prefs().getInt("aprev_launch_times", 0));
        // Calls equal launches because every onCreate also calls ShowTrigger.
        assertEquals(4, prefs().getInt("aprev_call_times", 0));

        // The fifth launch reaches the launch trigger of 5 set in onCreate.
        launch();
        assertNotNull(reviewDialog());
        assertEquals(installed, prefs().getLong("aprev_install_date", 0));
        assertEquals(5, prefs().getInt("aprev_launch_times", 0));
    }

    @Test
    public void setTextsAreTheDialogsTexts() {
        ExampleActivity activity = launch();
        AppReview.SetTexts("Rate us", "Please rate the game.", "Sure", "Later", "Never");
        AppReview.Show(activity);
        // Finding the dialog at all shows SetTexts also changed the title, since reviewDialog
        // matches on mDialogTitle.
        AlertDialog dialog = reviewDialog();
        assertEquals("Please rate the game.", shadowOf(dialog).getMessage().toString());
        assertEquals("Sure", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Never", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void triggersOnDaysLaunchesAndCalls() {
        // Three days since install and one earlier launch, so the launch below counts as the
        // second.
        prefs().edit().putLong("aprev_install_date", System.currentTimeMillis() - 3 * DAY).putInt("aprev_launch_times", 1).commit();
        ExampleActivity activity = launch(); // the second launch and first call, installed three days ago

        // OR: any one trigger is enough
        AppReview.SetTrigger(1, 0, 4.0f);
        // OR trace: 3 days is below 4 and 2 launches below 10, so nothing shows; lowering the day
        // threshold to 2.5 lets the days alone trigger.
        AppReview.SetTrigger(1, 1, 10);
        AppReview.ShowTrigger(activity);
        assertNull(reviewDialog());
        AppReview.SetTrigger(1, 0, 2.5f);
        AppReview.ShowTrigger(activity);
        assertNotNull(reviewDialog());
        reviewDialog().dismiss();

        // AND: every trigger must hold; setting the AND trigger of a mode drops its OR trigger
        AppReview.SetTrigger(0, 0, 2.5f);
        // AND trace: days 3 ≥ 2.5 but launches 2 < 3 fails; with launches at 2 and calls at 6, the
        // call count is 5 at the next ShowTrigger and 6 at the one after, when every AND trigger
        // holds.
        AppReview.SetTrigger(0, 1, 3);
        AppReview.ShowTrigger(activity);
        assertNull(reviewDialog());
        AppReview.SetTrigger(0, 1, 2);
        AppReview.SetTrigger(0, 2, 6);
        AppReview.ShowTrigger(activity);
        assertNull(reviewDialog());
        AppReview.ShowTrigger(activity);
        assertNotNull(reviewDialog());
        // One call from onCreate plus five ShowTrigger calls here, so each ShowTrigger counts
        // itself before the triggers are compared.
        assertEquals(6, prefs().getInt("aprev_call_times", 0));
    }

    @Test
    public void unknownTriggerModeIsIgnored() {
        ExampleActivity activity = launch();
        // Mode 3 is none of the modes 0 to 2 used above, so a threshold of 1 there must not show
        // the prompt.
        AppReview.Startup(activity, null, false);
        AppReview.SetTrigger(1, 3, 1);
        AppReview.ShowTrigger(activity);
        assertNull(reviewDialog());
    }

    @Test
    public void yesOpensTheMarketAndNeverShowsAgain() {
        ExampleActivity activity = launch();
        AppReview.Show(activity);
        // Positive opens the app's store page by default and sets the never-show flag.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.booby_trap.goth", market.getDataString());
        assertTrue(prefs().getBoolean("aprev_never_shown", false));

        // The never-show flag holds across launches, whatever the triggers say
        AppReview.Startup(activity, "https://example.com/game", false);
        // A calls threshold of 1 is met at once, so only the never-show flag keeps the prompt
        // hidden; Show below displays it anyway.
        AppReview.SetTrigger(1, 2, 1);
        AppReview.ShowTrigger(activity);
        assertNull(reviewDialog());
        AppReview.Show(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://example.com/game", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterAndCancelResetTheCountersAndNoNeverShows() {
        // Seeded values make the reset visible: an install date of 1000 ms and nonzero launch and
        // call counts.
        prefs().edit().putLong("aprev_install_date", 1000L).putInt("aprev_launch_times", 7).putInt("aprev_call_times", 9).commit();
        ExampleActivity activity = launch();
        AppReview.Show(activity);
        // Neutral restarts the wait: a new install date and both counters removed.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNotEquals(1000L, prefs().getLong("aprev_install_date", 0));
        assertFalse(prefs().contains("aprev_launch_times"));
        assertFalse(prefs().contains("aprev_call_times"));

        prefs().edit().putInt("aprev_launch_times", 7).commit();
        AppReview.Show(activity);
        // Cancel is handled like neutral; Dialog.cancel delivers its callback as a message, hence
        // the idle.
        reviewDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("aprev_launch_times"));
        assertFalse(prefs().getBoolean("aprev_never_shown", false));

        AppReview.Show(activity);
        // Negative sets the never-show flag and starts no activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("aprev_never_shown", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
