/*
 * Publishes the noise measurement entry for a list of services: getListInfos returns a list with
 * exactly one ListInfo, isAllowed permits it in every case, and a tap starts
 * NoiseMeasurementActivity.
 */
package com.elbetec.praxis_app.noisemeasurement;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.noisemeasurement.activities.NoiseMeasurementActivity;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

public class NoiseMeasurementService implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<ListInfo>();

        ListInfo info = new ListInfo();
        info.icon = "\uE023";
        info.name = "my_service_menu_noise_measurements_name";
        info.group = "my_service_menu_noise_measurements";
        // The entry carries this class's fully qualified name next to its icon, name key and group
        // key.
        info.classname = getClass().getName();
        infos.add(info);

        return infos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment context, ListInfo info) {

        // The Intent's context is the fragment's host activity, but the fragment itself starts it.
        context.startActivity(new Intent(context.getActivity(), NoiseMeasurementActivity.class));
    }

    /**
     * Long presses are accepted and do nothing.
     */
    @Override
    public void onItemLongClick(Fragment context, ListInfo info) {

    }
}
