package com.mivatro.mobile.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * Contextual action bar list whose selection starts with a long press. While no action mode is
 * showing, a tap goes to onListItemClick and leaves the row unchecked; during the action mode a
 * tap toggles the row.
 */
public abstract class AbstractLongClickCABSherlockListFragment extends
        AbstractCABSherlockListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (actionMode != null) {
                    onClickedForActionBarSelect();
                } else {
                    // The list has already checked the tapped row; a plain tap selects nothing.
                    listView.setItemChecked(position, false);
                    onListItemClick(listView, view, position, id);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, !listView.isItemChecked(position));
                onClickedForActionBarSelect();
                return true;
            }
        });
    }
}
