package com.mivatro.mobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivatro.mobile.MivaTroApplication;

/**
 * List fragment whose checked rows drive a contextual action bar. The list is in multiple choice
 * mode; subclasses inflate the action bar menu in onCreateActionMode and act on the checked row
 * ids in onActionItemClicked.
 */
public abstract class AbstractCABSherlockListFragment extends SherlockListFragment implements
        ActionMode.Callback {

    /**
     * Set in onViewCreated.
     */
    protected ListView listView;

    /**
     * Null while no contextual action bar is showing.
     */
    protected ActionMode actionMode;

    /**
     * Called with the ids of the checked rows when an action bar item is chosen. The action mode
     * is finished afterwards.
     */
    protected abstract void onActionItemClicked(long[] checkedIds, MenuItem item);

    /**
     * Null while the fragment is not attached to an activity.
     */
    public MivaTroApplication getMivaTroApplication() {
        Activity activity = getActivity();
        return activity == null ? null : (MivaTroApplication) activity.getApplication();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Call after a row's checked state changed: starts the action mode for the first checked row
     * and finishes it when no row is checked any more.
     */
    protected void onClickedForActionBarSelect() {
        if (listView.getCheckedItemCount() == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
        } else if (actionMode == null) {
            actionMode = getSherlockActivity().startActionMode(this);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        onActionItemClicked(listView.getCheckedItemIds(), item);
        mode.finish();
        return true;
    }

    /**
     * Unchecks every row; requestLayout lets the visible rows drop their activated state.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        listView.clearChoices();
        listView.requestLayout();
    }
}
