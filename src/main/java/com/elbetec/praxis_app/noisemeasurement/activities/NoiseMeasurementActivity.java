/*
 * Shows a live sound level from the microphone. onResume checks the record-audio permission and
 * creates a MediaRecorder if ObjectStore holds none under "mediarecorder". It then starts a
 * one-thread scheduler that every 500 ms reads the recorder's peak amplitude on the UI thread,
 * turns it into a whole-number decibel value and colours three text views by band. onPause stops
 * the scheduler, then stops, resets and releases the recorder and removes it from the store, so
 * each resume begins with a new recorder. If the permission is denied, the screen closes.
 */
package com.elbetec.praxis_app.noisemeasurement.activities;

import a4.ObjectStore;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.utils.Icons;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NoiseMeasurementActivity extends AppCompatActivity {

    static final String TAG = "NoiseMeasurement";
    /**
     * pegelTV shows the number, pegelTxt only takes the band colour, and effectTV shows the band's
     * description string.
     */
    TextView pegelTV, pegelTxt, effectTV;
    /**
     * Holds the polling scheduler; onResume replaces it and onPause shuts it down, so at most one
     * poll is scheduled at a time.
     */
    ScheduledThreadPoolExecutor sch;

    /**
     * The lock is static, so calls to prepare and start are serialized across all instances of
     * this activity, not just within one.
     */
    static Object syncMediaRecorderObject = new Object();
    static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 101;

    /**
     * Records from the microphone into output.amr in the app's private files. The recorder must be
     * running so that getMaxAmplitude can be read; the recorded file itself is never read here.
     * Returns null when it can't be prepared or started, e.g. while the microphone is busy.
     */
    private MediaRecorder createRecorder() {
        Log.d(TAG, "creating recorder");
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setAudioSamplingRate(8000);
        File file = new File(getFileStreamPath("output.amr").getAbsolutePath());
        recorder.setOutputFile(file.getAbsolutePath());

        try {
            synchronized (syncMediaRecorderObject) {
                recorder.prepare();
                recorder.start();
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            recorder.release();
            return null;
        }

        return recorder;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it asks for it and returns
     * false at once; the user's answer arrives later in onRequestPermissionsResult.
     */
    boolean checkAudioRecordingPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_RECORD_AUDIO);
        } else {
            // Permission has already been granted
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noisemeasurement);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Button button;
        LinearLayout linearLayout;
        ImageView ivNoiseMeasurementHeader;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Read before any insets arrive, so the listener below always adds to the height from the
        // layout and never to a height it has already extended.
        final int actionBarHeight = toolbar.getLayoutParams().height;

        // extend the toolbar by the height of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            WindowInsets insets = windowInsets.toWindowInsets();
            if (null != insets) {
                WindowInsetsCompat windowInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(insets, view);
                Insets windowInsetsCompatTypeSystemBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                int statusBarHeight = windowInsetsCompatTypeSystemBars.top;
                // apply padding to the view
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // A fixed height is extended by the status bar inset, e.g. 168 px plus a 72 px
                // inset gives 240 px. A non-positive value such as WRAP_CONTENT (-2) instead sets
                // a minimum height of inset plus the default action bar height. In both cases the
                // inset becomes top padding so the toolbar content sits below the status bar.
                if (actionBarHeight > 0) {
                    layoutParams.height = (actionBarHeight + statusBarHeight);
                } else {
                    view.setMinimumHeight(statusBarHeight + view.getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material));
                }
                view.setLayoutParams(layoutParams);
                view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
            }
            return windowInsets;
        });

        pegelTV = findViewById(R.id.pegelTV);
        pegelTxt = findViewById(R.id.pegelTxt);
        effectTV = findViewById(R.id.effectTV);

        ivNoiseMeasurementHeader = findViewById(R.id.ivNoiseMeasurementHeader);
        ivNoiseMeasurementHeader.setImageDrawable(Icons.getIcon("\ue88f", 60.0f, R.color.noise_header_icon));

        button = findViewById(R.id.btnNoiseMeasurement);
        // Opens the same text page key as the last entry in NoiseMeasurementInfoActivity's list;
        // the recorder fetched here is not used.
        button.setOnClickListener(view -> {
            MediaRecorder mr = (MediaRecorder) ObjectStore.getInstance().get("mediarecorder");
            Intent myIntent = new Intent(NoiseMeasurementActivity.this, TextViewActivity.class);
            myIntent.putExtra("view_url", "laermtabelle");
            startActivity(myIntent);
        });

        linearLayout = findViewById(R.id.infoLayout);
        // Tapping the info area opens the list of background pages.
        linearLayout.setOnClickListener(view -> {
            Intent myIntent = new Intent(NoiseMeasurementActivity.this, NoiseMeasurementInfoActivity.class);
            startActivity(myIntent);
        });
    }


    @Override
    protected void onPause() {
        Log.d(TAG, "onDestroy, stopping mediarecorder");

        // Shutting down first stops new polls from reaching the recorder that is released below.
        if(sch != null)
            sch.shutdownNow();

        MediaRecorder mr = (MediaRecorder) ObjectStore.getInstance().get("mediarecorder");
        if(mr != null) {
            // stop() throws when no audio has come in yet, e.g. on a pause right after opening;
            // the recorder is released all the same.
            try {
                mr.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop failed", e);
            }
            mr.reset();
            mr.release();

            // Removing the key lets the next onResume create a new recorder instead of reusing a
            // released one.
            ObjectStore.getInstance().remove("mediarecorder");
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this activity's own request code is handled here. A grant reruns onResume so the
        // recorder and polling start now. An empty result or a refusal shows a message and closes
        // the screen, because nothing can be measured without the microphone.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onResume();
            } else {
                Toast.makeText(this, R.string.permission_no_audio_recording_granted, Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // check permission
        if (checkAudioRecordingPermission()) {
            // create recorder
            if ((MediaRecorder) ObjectStore.getInstance().get("mediarecorder") == null) {
                MediaRecorder recorder = createRecorder();
                if (recorder != null)
                    ObjectStore.getInstance().put("mediarecorder", recorder);
            }

            // Cancels a poll left from an earlier onResume, for example one rerun after a
            // permission grant, so two timers never update the views.
            if (sch != null)
                sch.shutdownNow();

            sch = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            // First run after 200 ms, then every 500 ms. Each run only posts work to the UI
            // thread, where the views may be touched and where onPause releases the recorder.
            sch.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "scheduled task");

                    NoiseMeasurementActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MediaRecorder mr = (MediaRecorder) ObjectStore.getInstance().get("mediarecorder");
                            if (mr != null ) {

                                // getMaxAmplitude gives the peak since the previous call, so each
                                // reading covers about the last half second. Amplitude 1000 gives
                                // 20·3 = 60, and 10000 gives 80. An amplitude of 0 gives log10 =
                                // -Infinity, which the int cast turns into Integer.MIN_VALUE.
                                int db = (int) (20 * Math.log10(mr.getMaxAmplitude()));

                                Log.d(TAG, "db: " + db);
                                // Negative values, such as a zero amplitude, leave the previous
                                // reading on screen.
                                if (db >= 0) {
                                    // Bands: below 65 is the softer green with text 1, 65–79 the
                                    // brighter green with text 2, 80–84 yellow with text 3, and 85
                                    // or more red with text 4. For example, 60 falls in the first
                                    // band and 80 in the third.
                                    if (db < 65) {
                                        pegelTV.setText("" + db);
                                        pegelTV.setTextColor(Color.argb(255, 127, 204, 153));
                                        pegelTxt.setTextColor(Color.argb(255, 127, 204, 153));
                                        effectTV.setText(R.string.noise_measurement_info_1);
                                    }
                                    else if (db < 80) {
                                        pegelTV.setText("" + db);
                                        pegelTV.setTextColor(Color.argb(255, 99, 227, 138));
                                        pegelTxt.setTextColor(Color.argb(255,  99, 227, 138));
                                        effectTV.setText(R.string.noise_measurement_info_2);
                                    }
                                    else if (db < 85) {
                                        pegelTV.setText("" + db);
                                        pegelTV.setTextColor(Color.argb(255, 255, 255, 51));
                                        pegelTxt.setTextColor(Color.argb(255, 255, 255, 51));
                                        effectTV.setText(R.string.noise_measurement_info_3);
                                    }
                                    else {
                                        pegelTV.setText("" + db);
                                        pegelTV.setTextColor(Color.argb(255, 255, 51, 51));
                                        pegelTxt.setTextColor(Color.argb(255, 255, 51, 51));
                                        effectTV.setText(R.string.noise_measurement_info_4);
                                    }
                                }
                            }
                        }
                    });
                }
            }, 200, 500, TimeUnit.MILLISECONDS);

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button and reports the event as handled.
        onBackPressed();
        return true;
    }

}
