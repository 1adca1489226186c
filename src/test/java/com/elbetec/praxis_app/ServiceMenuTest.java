/*
 * Drives the service menu and the noise measurement screens under Robolectric, with MediaRecorder
 * replaced by the Microphone shadow so a test picks the peak amplitude the activity reads and can
 * make start() fail. Tests set the shadow's static fields before waiting and read views of the
 * activity under test. They check started screens through shadowOf(...).getNextStartedActivity(),
 * which records an intent instead of launching it. The menu fragment and the levels are not there
 * yet when setup() returns, so the tests poll them through TestSupport.waitFor, which idles the
 * main looper between polls.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.widget.ListView;
import android.widget.TextView;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.noisemeasurement.activities.NoiseMeasurementActivity;
import com.elbetec.praxis_app.noisemeasurement.activities.NoiseMeasurementInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import a4.e_2;

/**
 * Registers the Microphone shadow for every test in this class, so each MediaRecorder the app
 * creates answers through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceMenuTest.Microphone.class)
public class ServiceMenuTest {

    /** The host's microphone: the peak amplitude a test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static because the tests never hold the recorder or its shadow, and volatile so a value
         * the test thread writes is seen by whichever thread polls getMaxAmplitude.
         */
        static volatile int amplitude;
        /**
         * While true, start() throws instead of starting; the busy test sets it only around setup
         * and clears it in finally.
         */
        static volatile boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            // Returns the set value whatever state the recorder is in, so a reading needs no real
            // audio; the field's default is 0.
            return amplitude;
        }

        /** As on a device whose microphone is in use elsewhere. */
        @Implementation
        protected void start() {
            if (busy) throw new RuntimeException("start failed.");
            // Only a start that is not refused reaches the parent shadow's normal handling.
            super.start();
        }
    }

    @Test
    public void menuListsBothServicesAndOpensTheNoiseMeasurement() throws Exception {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        // The menu is the view of the first fragment, which is not attached right after setup();
        // list() gives null until a fragment exists and has its view.
        TestSupport.waitFor(() -> list(tab) != null);
        ListView list = list(tab);
        // Exactly two rows: row 0 must be the noise measurement entry and row 1 the change-email
        // entry.
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row; the cast means each row must itself
        // be a TextView.
        assertEquals(e_2.c("my_service_menu_noise_measurements_name"), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(e_2.c("change_email_menuitem"), ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        // Clicks position 0 with no row view and id 0, which is enough to reach the list's item
        // click listener.
        list.performItemClick(null, 0, 0);
        assertEquals(NoiseMeasurementActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView list(TabActivity tab) {
        // Casts the fragment's root view to ListView, so the root must be the list itself;
        // getView() is null before the view exists, which also makes this return null.
        return tab.getSupportFragmentManager().getFragments().isEmpty() ? null
                : (ListView) tab.getSupportFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void levelsShowTheirNumberColourAndEffectInTheirBand() throws Exception {
        // Granted before setup; deniedMicrophoneToastsAndCloses leaves it ungranted for the
        // opposite case.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<NoiseMeasurementActivity> controller = Robolectric.buildActivity(NoiseMeasurementActivity.class).setup();
        NoiseMeasurementActivity activity = controller.get();
        TextView level = activity.findViewById(R.id.pegelTV);
        TextView effect = activity.findViewById(R.id.effectTV);

        // The expected readings fit 20·log10 of the amplitude: 1000 gives exactly 60, and 32767,
        // the largest 16-bit value, gives about 90.3, expected as 90.
        Microphone.amplitude = 1000;
        TestSupport.waitFor(() -> level.getText().toString().equals("60"));
        // Each band is checked by text colour and effect text: 60 must fall in the band with
        // info_1, and 90 in the band with info_4.
        assertEquals(Color.argb(255, 127, 204, 153), level.getCurrentTextColor());
        assertEquals(activity.getString(R.string.noise_measurement_info_1), effect.getText().toString());

        Microphone.amplitude = 32767;
        TestSupport.waitFor(() -> level.getText().toString().equals("90"));
        assertEquals(Color.argb(255, 255, 51, 51), level.getCurrentTextColor());
        assertEquals(activity.getString(R.string.noise_measurement_info_4), effect.getText().toString());

        // The button must open a text page with the view_url extra laermtabelle, and the info area
        // must open NoiseMeasurementInfoActivity.
        activity.findViewById(R.id.btnNoiseMeasurement).performClick();
        assertEquals("laermtabelle", shadowOf(activity).getNextStartedActivity().getStringExtra("view_url"));
        activity.findViewById(R.id.infoLayout).performClick();
        assertEquals(NoiseMeasurementInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
    }

    @Test
    public void aBusyMicrophoneShowsNoLevelUntilItIsFreeOnResume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Set before setup, so any start() during create and the first resume throws; setup()
        // would pass on an exception the activity does not catch, which fails the test.
        Microphone.busy = true;
        ActivityController<NoiseMeasurementActivity> controller;
        try {
            controller = Robolectric.buildActivity(NoiseMeasurementActivity.class).setup();
            controller.pause();
        } finally {
            // Cleared in finally so that a failing setup does not leave start() refusing for the
            // code that follows.
            Microphone.busy = false;
        }
        Microphone.amplitude = 1000;
        // Once the microphone is free, resuming must bring the level to 60, the same
        // 20·log10(1000) reading as in the level test.
        controller.resume();
        TextView level = controller.get().findViewById(R.id.pegelTV);
        TestSupport.waitFor(() -> level.getText().toString().equals("60"));
        controller.pause();
    }

    @Test
    public void deniedMicrophoneToastsAndCloses() {
        NoiseMeasurementActivity activity = Robolectric.buildActivity(NoiseMeasurementActivity.class).setup().get();
        // Calls the callback directly with result -1, which is PackageManager.PERMISSION_DENIED;
        // RECORD_AUDIO is never granted in this test.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertEquals(activity.getString(R.string.permission_no_audio_recording_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoListOpensEachArticleAsText() {
        NoiseMeasurementInfoActivity info = Robolectric.buildActivity(NoiseMeasurementInfoActivity.class).setup().get();
        ListView list = info.findViewById(R.id.listViewMore);
        // Five articles; item 0 must carry the view_url wie_schadet_laerm_dem_gehoer.
        assertEquals(5, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent article = shadowOf(info).getNextStartedActivity();
        assertEquals("wie_schadet_laerm_dem_gehoer", article.getStringExtra("view_url"));

        // The intent from the list is handed unchanged to TextViewActivity, so its view_url extra
        // is what selects the text shown.
        TextViewActivity text = Robolectric.buildActivity(TextViewActivity.class, article).setup().get();
        // The expected title is the first line, split at \n, of the string returned for texts/
        // plus that view_url plus .txt; text() matches it ignoring case and throws if no view
        // shows it.
        String title = b4.a_2.d(text, "texts/wie_schadet_laerm_dem_gehoer.txt").split("\n")[0];
        assertTrue(TestSupport.text(text.getWindow().getDecorView(), title).isShown());
    }
}
