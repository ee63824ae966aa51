/*
 * Shows the services screen with the base fragment's list behaviour: groups come from
 * ServiceStructureHelper for the backend role, the action bar shows the services headline without
 * buttons, and the services item is removed from the options menu so it cannot reopen this screen.
 */
package de.rendavia.mticket.information;

import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.information.service.ServiceStructureHelper;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

public class InfoGroupServiceFragment extends BaseInfoGroupFragment {

    public final static String TAG = InfoGroupServiceFragment.class.getSimpleName();

    @Override
    protected void setNavigation() {
        // setup the action bar
        mNavigationController.setHeadline(mActivity.getResources().getString(R.string.headline_services));
        mNavigationController.hideButtons();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.removeItem(R.id.rentero_main_menu_services);
    }

    @Override
    protected List<InfoGroup> getInfoGroups() {
        // Called once per view creation by the base class; the adapter then derives the logged-out
        // subset from this list.
        return ServiceStructureHelper.getInfoGroupsForVuRole(vu_role, this);
    }

}
