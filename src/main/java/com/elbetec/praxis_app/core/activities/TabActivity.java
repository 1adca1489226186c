/*
 * Menu screen: onCreate gives a FrameLayout the id tab_content, lets it fill the root column below
 * the toolbar and, on a fresh start, places a ServiceMenuFragment in it. The fragment gathers
 * ListInfo entries from a fixed array of two ServiceListItem objects, draws each entry as a row
 * with icon and name, and routes a tap back to the item that produced it.
 */
package com.elbetec.praxis_app.core.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.noisemeasurement.NoiseMeasurementService;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.activities.SettingsChangeMailActivity;
import com.elbetec.praxis_app.utils.Icons;

import java.util.ArrayList;
import java.util.List;

import de.monks.libs.layout.b_2;
import de.monks.libs.layout.t_2;

/**
 * The main screen after login: the service menu.
 */
public class TabActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(a4.e_2.c("app_name"));
        toolbar.setDisplayHomeAsUpEnabled(false);
        FrameLayout frame = new FrameLayout(this);
        // The fragment transaction below targets this id; without it replace has no container to
        // fill.
        frame.setId(R.id.tab_content);
        t_2 content = new t_2(frame);
        // Flex 1 makes the frame take the height left under the toolbar.
        content.setFlex(1);
        root.appendChild(content);
        addContentView(root.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // After recreation the FragmentManager restores the existing fragment, so adding another
        // here would stack a second menu.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, new ServiceMenuFragment()).commit();
        }
    }

    /**
     * Lists the allowed entries of every ServiceListItem; a tap hands the entry to its item.
     */
    public static class ServiceMenuFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // owners and infos grow in step, one owner per entry, so a row's position indexes both
            // lists; an item with several entries appears that many times in owners.
            List<ServiceListItem> owners = new ArrayList<>();
            List<ListInfo> infos = new ArrayList<>();
            for (ServiceListItem item : new ServiceListItem[]{new NoiseMeasurementService(), new SettingsChangeMailActivity()}) {
                // An item that is not allowed contributes no rows at all.
                if (!item.isAllowed()) continue;
                for (ListInfo info : item.getListInfos()) {
                    owners.add(item);
                    infos.add(info);
                }
            }
            ListView list = new ListView(getContext());
            list.setAdapter(new ArrayAdapter<ListInfo>(getContext(), R.layout.listview_item, infos) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The cast holds only if listview_item's root is a TextView, because
                    // ArrayAdapter's default getView treats the whole inflated layout as the text
                    // view; the text it sets is then replaced by e_2.c of the name key.
                    TextView row = (TextView) super.getView(position, convertView, parent);
                    ListInfo info = getItem(position);
                    row.setText(a4.e_2.c(info.name));
                    row.setCompoundDrawablesWithIntrinsicBounds(Icons.getIcon(info.icon, 24, R.color.colorPrimary), null, null, null);
                    row.setCompoundDrawablePadding(b_2.c(16));
                    return row;
                }
            });
            // The tap goes to the item that produced the entry, together with this fragment and
            // the entry itself.
            list.setOnItemClickListener((parent, view, position, id) -> owners.get(position).onItemClick(this, infos.get(position)));
            return list;
        }
    }
}
