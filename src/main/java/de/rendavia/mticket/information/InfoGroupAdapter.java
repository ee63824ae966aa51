/*
 * Feeds an expandable list with info groups and switches between two prepared sets: the full list
 * for logged-in users and a filtered copy for logged-out users. The constructor builds both once.
 * checkCurrentInfoGroups picks one from the session state and invalidates the view, and the
 * fragments call it again after a login or logout. Group and child rows are inflated from layouts
 * and filled from InfoGroup and InfoChild, and a LoginInfoChild row shows the current user name
 * while a user is logged in.
 */
package de.rendavia.mticket.information;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.Session;
import de.rendavia.mticket.information.child.InfoChild;
import de.rendavia.mticket.information.child.LoginInfoChild;
import de.rentero.mobile.android.mvv.R;

import java.util.ArrayList;
import java.util.List;

public class InfoGroupAdapter extends BaseExpandableListAdapter
{

    /**
     * Refers to one of the two lists below and is never a copy; every position-based lookup goes
     * through it.
     */
    private List<InfoGroup> currentGroups;
    private List<InfoGroup> loggedInGroups;
    private List<InfoGroup> loggedOutGroups;

    private Context mContext;

    public InfoGroupAdapter(Context context, List<InfoGroup> groups)
    {
        super();
        this.mContext = context;

        loggedInGroups = new ArrayList<InfoGroup>();
        // Copies only the list; the InfoGroup objects inside it are the caller's own.
        loggedInGroups.addAll(groups);

        loggedOutGroups = new ArrayList<InfoGroup>();
        for (InfoGroup group : groups)
        {
            // Groups whose children all require login are left out. Each other group becomes a new
            // group with the same title that holds only its login-free children. A group with A
            // (login) and B (no login) appears to logged-out users with B alone.
            if (!group.requiresLogin())
            {
                InfoGroup loggedOutGroup = new InfoGroup(group.getName());
                for (InfoChild child : group.getChildren())
                {
                    if (!child.requiresLogin())
                    {
                        loggedOutGroup.addChild(child);
                    }
                }
                loggedOutGroups.add(loggedOutGroup);
            }
        }

        // Picks the initial set, so counts and lookups work before any login event.
        checkCurrentInfoGroups();
    }

    /**
     * Selects the groups to display depending on whether the user is logged in.
     */
    public void checkCurrentInfoGroups()
    {
        if (Session.isUserLoggedIn(mContext))
        {
            currentGroups = loggedInGroups;
        }
        else
        {
            currentGroups = loggedOutGroups;
        }
        // Invalidated rather than marked as changed, because after the switch a group position can
        // point into a different set.
        notifyDataSetInvalidated();
    }

    @Override
    public InfoChild getChild(int groupPosition, int childPosition)
    {
        return getGroup(groupPosition).getChild(childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public InfoGroup getGroup(int groupPosition)
    {
        return currentGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return currentGroups != null ? currentGroups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        int groupNameId = getGroup(groupPosition).getName();

        if (convertView == null)
        {
            LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params from the XML root element are not
            // applied.
            convertView = infalInflater.inflate(R.layout.fragment_productlist_category, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.rentero_product_list_category);
        tv.setText(groupNameId);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        InfoChild infoChild = getChild(groupPosition, childPosition);
        // set the context on the InfoChild so that it can create its texts right away
        infoChild.init(mContext);

        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.info_group_row, null);
        }

        TextView tv_name = (TextView) convertView.findViewById(R.id.info_group_child_name);
        tv_name.setText(infoChild.getName(mContext));
        tv_name.setTextColor(Color.BLACK);
        tv_name.setTypeface(null, Typeface.BOLD);

        TextView tv_desc = (TextView) convertView.findViewById(R.id.info_group_child_hint);

        // The hint line shows the user name only on the login row while a session is active; every
        // other row hides it, which also resets recycled views.
        if (infoChild instanceof LoginInfoChild && Session.isUserLoggedIn(mContext))
        {
            tv_desc.setText(getUserName());
            tv_desc.setVisibility(View.VISIBLE);
        }
        else
        {
            tv_desc.setVisibility(View.GONE);
        }

        LinearLayout logoLayout = (LinearLayout) convertView.findViewById(R.id.info_group_icon_layout);
        ImageView logo = (ImageView) convertView.findViewById(R.id.info_group_icon);

        // The icon and its container are toggled together, so a recycled row from a child with an
        // icon does not keep the image or its space.
        if (infoChild.hasIcon())
        {
            logo.setVisibility(View.VISIBLE);
            logoLayout.setVisibility(View.VISIBLE);
            logo.setAdjustViewBounds(true);
            logo.setImageResource(infoChild.getIcon());

        }
        else
        {
            logo.setVisibility(View.GONE);
            logoLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    protected String getUserName()
    {
        String result;
        // Returns an empty string when no user is logged in.
        if (Session.isUserLoggedIn(mContext))
        {
            result = Session.getCurrentUser(mContext);
        }
        else
        {
            result = "";
        }
        return result;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Puts the group index into the upper bits and the child index into the low 16 bits; group
        // 2, child 3 gives (2<<16)|3 = 131075. IDs stay distinct while child positions are below
        // 65536.
        return (groupPosition << 16) | childPosition;
    }
}
