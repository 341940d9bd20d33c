/*
 * Exercises the push plug-in's registration, the id stored in pushnotify_preferences, and the path
 * of an incoming message from the broadcast receiver to a posted notification. Launches go through
 * ExampleActivity, whose onCreate calls PushNotify.Startup and, when that returns true, Regist.
 * Registration and unregistration run as AsyncTasks on a paused executor installed before each
 * test, so a test can check the busy state first and then run them with finishTasks, which also
 * drains the main looper for their completion callbacks. Each test ends with Destroy.
 */
package com.galroto.pushnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.galroto.example.ExampleActivity;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushNotifyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("pushnotify_preferences", Context.MODE_PRIVATE);
    }

    // The game starts, with Google Play services on the device or without them
    private static Activity launch(boolean services) {
        if (services) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE;
            // An installed Play services package is what makes the plug-in report support here.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        return Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    // Registering and unregistering run in the background: here, when the test lets them
    private final PausedExecutorService background = new PausedExecutorService();

    private void finishTasks() {
        // runAll runs the queued background work, then idling runs its completion callbacks on the
        // main thread; only then must the plug-in be idle.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushNotify.IsBusy());
    }

    @Before
    public void holdTasks() {
        // Installed before any launch, so the registration started in onCreate is queued rather
        // than run at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void destroy() {
        PushNotify.Destroy();
    }

    @Test
    public void startupRegistersAndStoresTheId() {
        launch(true);
        assertTrue(PushNotify.IsSupport());
        assertTrue(PushNotify.IsAvailable(null));
        // Busy because the registration task is queued but not yet run.
        assertTrue(PushNotify.IsBusy());
        finishTasks();
        assertFalse(PushNotify.IsError());
        assertTrue(PushNotify.IsRegisted());
        String id = PushNotify.RegistrationID();
        assertTrue(id.startsWith("jp.booby_trap.goth:"));
        assertEquals(id, prefs().getString("registration_id", null));
        // The app version is stored beside the id; an id stored under another version counts as
        // expired.
        assertEquals(1, prefs().getInt("appVersion", 0));
        assertTrue(PushNotify.gcmReceive(app));

        // The next start loads the stored id and registers no more
        launch(true);
        // Not busy: the stored id is loaded and no task is queued.
        assertFalse(PushNotify.IsBusy());
        assertEquals(id, PushNotify.RegistrationID());
        assertFalse(PushNotify.IsExpiredRegistration());
    }

    @Test
    public void withoutPlayServicesNothingRegisters() {
        Activity activity = launch(false);
        assertFalse(PushNotify.IsSupport());
        // ExampleActivity's Startup raises a dialog when Play services are missing; with both
        // flags false below, none appears.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(PushNotify.IsBusy());

        ShadowDialog.reset();
        assertFalse(PushNotify.Startup(activity, ExampleActivity.PROJECT_ID, false, false));
        assertNull(ShadowDialog.getLatestDialog());
        PushNotify.Regist();
        assertFalse(PushNotify.IsBusy());
        assertFalse(PushNotify.gcmReceive(app));
    }

    @Test
    public void registrationBranches() {
        // An id stored under another app version has expired
        prefs().edit().putString("registration_id", "old-id").putInt("appVersion", 0).commit();
        // Stored version 0 differs from 1, so the old id has expired, gcmReceive is false and this
        // launch registers anew.
        Activity activity = launch(true);
        assertTrue(PushNotify.IsExpiredRegistration());
        assertFalse(PushNotify.gcmReceive(app));
        finishTasks();
        assertTrue(PushNotify.IsRegisted());
        assertFalse(PushNotify.IsExpiredRegistration());

        // A sender id that is no project number is refused
        prefs().edit().clear().commit();
        // Prefs were cleared, so no id is stored; a non-numeric sender id makes the task end in
        // error.
        PushNotify.Startup(activity, "my-project", false, false);
        PushNotify.Regist();
        finishTasks();
        assertTrue(PushNotify.IsError());
        assertFalse(PushNotify.IsRegisted());

        // One task at a time
        PushNotify.Startup(activity, ExampleActivity.PROJECT_ID, false, false);
        PushNotify.Regist();
        PushNotify.Regist();
        // The second Regist is dropped while the first is pending, so the executor runs exactly
        // one task.
        assertEquals(1, background.runAll());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushNotify.IsRegisted());

        // Destroy cancels the running task: the id stays stored
        PushNotify.Unregist();
        // Unregist queues its task, so the plug-in stays busy until Destroy cancels it.
        assertTrue(PushNotify.IsBusy());
        PushNotify.Destroy();
        assertFalse(PushNotify.IsBusy());
        assertFalse(PushNotify.IsSupport());
        // Running the cancelled task afterwards leaves the stored id, so gcmReceive stays true.
        finishTasks();
        assertTrue(PushNotify.gcmReceive(activity));
    }

    @Test
    public void unregistClearsTheStoredId() {
        launch(true);
        finishTasks();
        PushNotify.Unregist();
        finishTasks();
        assertFalse(PushNotify.IsRegisted());
        assertFalse(prefs().contains("registration_id"));
        assertFalse(PushNotify.gcmReceive(app));
    }

    // The messaging server's broadcast reaches the receiver, which starts the service
    private Notification push(Intent message) {
        // The RECEIVE action with the package as category reaches GcmBroadcastReceiver, which
        // starts GcmIntentService through startWakefulService.
        app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent is called directly on the built service, so the message is handled on the
        // test thread.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification after every push, so each message takes the place of the one
        // before.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageIsNotified() {
        Notification notification = push(new Intent().putExtra("message", "New stage unlocked"));
        assertEquals("Goth", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New stage unlocked", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f020005, notification.getSmallIcon().getResId());
        // The tap intent targets the Unity player activity; removing the
        // com.galroto.pushnotify.package meta-data below leaves no tap intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap.getComponent().getClassName());

        assertEquals("Second", push(new Intent().putExtra("message", "Second")).extras.getString(Notification.EXTRA_TEXT));
        // A send_error or deleted_messages type gives a prefixed text instead of the message
        // extra.
        assertTrue(push(new Intent().putExtra("message_type", "send_error").putExtra("error", "TIMEOUT"))
                .extras.getString(Notification.EXTRA_TEXT).startsWith("Send error: "));
        assertTrue(push(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"))
                .extras.getString(Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));

        // Without the target package's meta-data the message is still posted, with no tap action
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.galroto.pushnotify.package");
        assertNull(push(new Intent().putExtra("message", "Third")).contentIntent);

        // The test expects a start of the game, even without Play services, to clear the posted
        // notification.
        launch(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
