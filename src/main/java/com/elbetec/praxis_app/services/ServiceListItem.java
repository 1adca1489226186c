/*
 * The contract a service-menu entry fulfils: it supplies its list rows, answers isAllowed, and
 * reacts to taps and long taps on one row.
 */
package com.elbetec.praxis_app.services;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;

import java.util.List;

/**
 * A feature listed in the service menu.
 */
public interface ServiceListItem {

    List<ListInfo> getListInfos();

    boolean isAllowed();

    void onItemClick(Fragment context, ListInfo info);

    void onItemLongClick(Fragment context, ListInfo info);
}
