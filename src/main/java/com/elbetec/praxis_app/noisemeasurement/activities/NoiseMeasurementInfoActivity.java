/*
 * Lists background pages on noise and hearing, taken from a string array resource. A tapped row
 * opens TextViewActivity with a "view_url" key chosen by the row's position. The toolbar is
 * stretched under the status bar in the same way as on the measurement screen.
 */
package com.elbetec.praxis_app.noisemeasurement.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;

public class NoiseMeasurementInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView listView;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Captured once from the layout, so repeated inset passes add the status bar height to the
        // original value, not to an already extended one.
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
                // A positive layout height grows by the top system bar inset, e.g. 168 px plus 72
                // px gives 240 px. Otherwise the minimum height becomes inset plus the default
                // action bar height. The inset is also applied as top padding to push the content
                // below the status bar.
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

        // Each entry of listItemsNoiseMeasurementInformation becomes one row. The row order must
        // match the position switch below, or a title opens the wrong page.
        listView = findViewById(R.id.listViewMore);
        listView.setAdapter(new ArrayAdapter<String>(getApplicationContext(),
                R.layout.listview_item,
                getResources().getStringArray(R.array.listItemsNoiseMeasurementInformation))
        );
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent myIntent = new Intent(NoiseMeasurementInfoActivity.this, TextViewActivity.class);
                // arg2 is the row position, and positions 0 to 4 map to five page keys. Any other
                // position adds no "view_url" extra but still starts TextViewActivity.
                switch (arg2) {
                    case 0 :
                        myIntent.putExtra("view_url", "wie_schadet_laerm_dem_gehoer");
                        break;
                    case 1 :
                        myIntent.putExtra("view_url", "goennen_sie_ihrem_gehoer_eine_pause");

                        break;
                    case 2 :
                        myIntent.putExtra("view_url", "erste_anzeichen_von_hoerschaeden");
                        break;
                    case 3 :
                        myIntent.putExtra("view_url", "laermschutz_im_job_richtig_anwenden");
                        break;
                    case 4 :
                        myIntent.putExtra("view_url", "laermtabelle");
                        break;
                }
                startActivity(myIntent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like back, returning to the measurement screen that opened
        // this list.
        onBackPressed();
        return true;
    }

}
