/*
 * Prepares a Robolectric device for the audio screens. The constructor registers a duration with
 * ShadowMediaPlayer for each sound file in the audio asset folders, creates one AudioService, and
 * makes bindService return that service's binder. runUntil then drives the app: it idles the main
 * looper, hands each queued startService intent to a service instance, and sleeps in real time so
 * other threads can progress, until a condition holds or time runs out. Tests build a Device
 * before they launch a screen.
 */
package com.calvilin.masterketawaayam;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part under Robolectric: it binds the app's player service, hands every started
 * service its intent, and its media player knows how long each shipped sound lasts.
 */
final class Device {
    /**
     * Every file in these asset folders gets media info; a sound outside them would have none in
     * ShadowMediaPlayer.
     */
    static final String[] AUDIO_FOLDERS = {
            "Audio194153/playlist_667503_633959_194153", "Audio194169/playlist_667503_633959_194169"};

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * Long-lived services, keyed by class name, so every intent for a class reaches the same
     * instance.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    Device() throws IOException {
        // An asset is played from the APK's descriptor: its data source is named by its offset there
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        for (String folder : AUDIO_FOLDERS) {
            for (String file : app.getAssets().list(folder)) {
                AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file);
                // 8 kHz, 8-bit mono WAV after its 44-byte header
                int durationMs = (int) ((afd.getLength() - 44) / 8);
                // Duration in ms and a preparation delay of 0.
                ShadowMediaPlayer.addMediaInfo(
                        DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(durationMs, 0));
                afd.close();
            }
        }
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered so that deliver reuses this instance instead of building a second
        // AudioService when the app calls startService.
        services.put(AudioService.class.getName(), audioService);
        // The app's bindService to AudioService connects to this instance's binder, taken with a
        // null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Delivers every started service's intent and runs the main looper until all is done. */
    void run() {
        // The condition never holds, so run always spends the full 300 ms of wall-clock time
        // before its final idle.
        runUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return false;
            }
        }, 300);
    }

    /** As run(), until the condition holds or the time is up; returns the condition. */
    boolean runUntil(BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Idling after each delivery runs the work that delivery posted, which may queue
            // further starts; the same loop picks those up.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // A real 10 ms sleep gives work on other threads wall-clock time before the next
                // check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // A last idle, so the final check also sees what was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = services.get(className);
        if (service == null) {
            try {
                // The first intent for a class builds and creates its service with that intent; an
                // unknown class fails the test with an AssertionError.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent)
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // IntentServices are not cached, so each of their intents gets a fresh instance.
            if (!(service instanceof IntentService)) {
                services.put(className, service);
            }
        }
        if (service instanceof IntentService) {
            // Calling onHandleIntent by reflection runs the work on the test thread, so its
            // effects are in place when deliver returns.
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ClassParameter.from(Intent.class, intent));
        } else {
            // Every other service gets flags 0 and start id 1, whatever the intent.
            service.onStartCommand(intent, 0, 1);
        }
    }
}
