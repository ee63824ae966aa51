/*
 * Shows the information screen. Groups come from InfoStructureHelper for the backend role, with
 * this fragment passed along. The action bar shows the information headline without buttons, and
 * the options menu drops the entry for this screen. A result with request code 1 and RESULT_OK
 * carries login credentials, which go to Session.login before the list is redrawn.
 */
package de.rendavia.mticket.information;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.information.structure.InfoStructureHelper;
import de.rentero.mobile.android.mvv.R;

import java.util.List;

public class InfoGroupInfoFragment extends BaseInfoGroupFragment
{

    public final static String TAG = InfoGroupInfoFragment.class.getSimpleName();

    @Override
    protected void setNavigation()
    {
        // setup the action bar
        mNavigationController.setHeadline(mActivity.getResources().getString(R.string.headline_information));
        mNavigationController.hideButtons();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes the menu item that would open this same screen.
        menu.removeItem(R.id.rentero_main_menu_info);
    }

    @Override
    protected List<InfoGroup> getInfoGroups()
    {
        return InfoStructureHelper.getInfoGroupsForVuRole(vu_role, this);
    }

    /**
     * handle the receiving of user data from the login-fragment
     * receives data in the login method
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK))
        {
            String username = data.getStringExtra("customerUsername");
            String pass = data.getStringExtra("customerPassword");
            Session.login(mActivity, username, pass, false);

            // Only redraws the rows; the adapter keeps its current group set, since
            // checkCurrentInfoGroups is not called here.
            mAdapter.notifyDataSetInvalidated();
        }
        else
        {
            // Any other request code or result goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
