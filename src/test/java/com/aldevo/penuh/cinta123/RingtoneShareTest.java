/*
 * Covers the track context menu on Audio262818 and Audio262925 and the Share action. Tests set the
 * write-settings app op and the storage permission, then pick a context entry for a row. They
 * check the broadcasts SetRingtoneService sends, the resulting MediaStore entry, any toasts, and
 * any activities started. Each refusal path must show its toast or dialog and send nothing to the
 * service.
 */
package com.aldevo.penuh.cinta123;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    private static final String SERVICE = "com.aldevo.penuh.cinta123.SetRingtoneService.";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Storage is mounted by default; one test unmounts it to reach the no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Audio262925 playlist is cleared so that screen's launch reads the file a test saves.
        Audio262925_PlaylistManager.setPlaylist(null);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is checked through the app op for this uid and package, not as a runtime
        // permission grant.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<String> sent(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    private void choose(Audio262818 screen, int position, int entry) {
        // contextMenuItem returns the menu item for a row and an entry string, or null when that
        // entry is not offered.
        screen.onContextItemSelected(AppHost.contextMenuItem(screen, position, entry));
        host.settle();
    }

    @Test
    public void alarmSoundCopiesRegistersAndSetsTheClip() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio262818 screen = host.launch(Audio262818.class).get();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);

        // Exactly one service broadcast is expected, RINGTONE_SET.
        assertEquals(List.of(SERVICE + "RINGTONE_SET"), sent(SERVICE));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must point at a MediaStore row whose columns are read back by
        // index: DATA, RELATIVE_PATH and IS_ALARM.
        try (Cursor entry = screen.getContentResolver().query(alarm, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.Media.IS_ALARM}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(Environment.DIRECTORY_ALARMS, entry.getString(1));
            assertEquals(1, entry.getInt(2));
            // The copied file's size is compared with a fixed byte count.
            assertEquals(8044, new File(entry.getString(0)).length());
        }
    }

    @Test
    public void withoutTheWriteSettingsGrantTheSettingsScreenOpens() {
        allowWriteSettings(false);
        Audio262818 screen = host.launch(Audio262818.class).get();
        choose(screen, 1, R.string.audio_context_menu_notification_sound);
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        ((AlertDialog) explanation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.aldevo.penuh.cinta123", settings.getDataString());

        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once both grants are in place, a returning OK result for request code 50 carries on and
        // sets the sound.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(List.of(SERVICE + "RINGTONE_SET"), sent(SERVICE));
    }

    @Test
    public void aDeniedOrInterruptedStorageRequestSetsNothing() {
        allowWriteSettings(true);
        Audio262818 screen = host.launch(Audio262818.class).get();
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Write settings is allowed but storage is not, so choosing the entry leads to a storage
        // request; this answers it with a denial.
        screen.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_DENIED});
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        // An empty results array, as from an interrupted request, must also start nothing.
        screen.onRequestPermissionsResult(3, storage, new int[0]);
        host.settle();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(sent(SERVICE).isEmpty());
    }

    @Test
    public void refusalsAreToastedAndAClipThatCannotBeOpenedLeavesNoEntry() throws IOException {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two loopback entries, one of type stream and one remote, are saved as Audio262925's
        // playlist so the launch loads them.
        Playlist stream = new Playlist.PlaylistBuilder("Audio262925/playlist_744622_633959_262925",
                "Audio262925/playlist_744622_633959_262925").addTracks(new String[]{"http://127.0.0.1:9/live",
                "http://127.0.0.1:9/gone.wav"}, new String[]{"Live", "Gone"}, new String[]{"", ""},
                new String[]{"stream", "remote"}).build();
        new Playlist.PlaylistLoader(stream).save(host.app, "Audio262925_playlist.json");
        Audio262925 streams = host.launch(Audio262925.class).get();
        // A live stream is refused at once with a toast; the service is never asked.
        streams.onContextItemSelected(AppHost.contextMenuItem(streams, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals(streams.getString(R.string.unable_to_set_live_stream, streams.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        streams.onContextItemSelected(AppHost.contextMenuItem(streams, 1, R.string.audio_context_menu_alarm_sound));
        host.settle();
        // The remote clip reaches the service, but it cannot be opened, so ERROR is sent and no
        // MediaStore row is left.
        assertEquals(List.of(SERVICE + "ERROR"), sent(SERVICE));
        try (Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
        shadowOf(host.app).clearBroadcastIntents();

        // Storage is denied so the ringtone choice stops at the permission request.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio262818 screen = host.launch(Audio262818.class).get();
        choose(screen, 0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio, the ringtone entry is no longer offered.
        assertNull(AppHost.contextMenuItem(screen, 0, R.string.audio_context_menu_ringtone));
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission granted but storage unmounted, the notification choice is
        // refused with a toast naming the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(screen, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Broadcasts were cleared after the earlier ERROR, so this shows none of the later
        // refusals reached the service.
        assertTrue(sent(SERVICE).isEmpty());
    }

    @Test
    public void shareSendsTheChosenTrackOrTheSource() {
        Audio262818 screen = host.launch(Audio262818.class).get();
        // The row's Share sends the chosen track's title in the text.
        choose(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Evening Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu Share names the source instead of a track.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Penuh Cinta", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
