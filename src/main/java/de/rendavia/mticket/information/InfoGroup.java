/*
 * Holds one titled section of the information list: a string resource id for the title and an
 * ordered list of InfoChild entries, which InfoGroupAdapter reads by position and filters by
 * requiresLogin.
 */
package de.rendavia.mticket.information;

import android.content.Context;

import de.rendavia.mticket.information.child.InfoChild;

import java.util.ArrayList;

public class InfoGroup {

    /**
     * A string resource id, not text; it is 0 after the no-argument constructor until setName is
     * called, and getName(Context) resolves it.
     */
    private int name;
    private ArrayList<InfoChild> childeren;

    public InfoGroup() {
        this(0);
    }

    public InfoGroup(int name) {
        this.name = name;
        this.childeren = new ArrayList<InfoChild>();
    }

    public int getName() {
        return name;
    }

    public String getName(Context ctx) {
        return ctx.getString(name);
    }

    public void setName(int name) {
        this.name = name;
    }

    public ArrayList<InfoChild> getChildren() {
        return childeren;
    }

    public InfoChild getChild(int index) {
        // Returns null instead of throwing when the index is past the end; a negative index still
        // reaches get and throws.
        return childeren.size() > index ? childeren.get(index) : null;
    }

    public int getChildCount() {
        return childeren.size();
    }

    public void setChilderen(ArrayList<InfoChild> childeren) {
        this.childeren = childeren;
    }

    public void addChild(InfoChild child) {
        this.childeren.add(child);
    }

    public void addChilren(InfoChild... childs) {
        for (InfoChild child : childs) {
            addChild(child);
        }
    }

    /**
     * True only when every child requires login. A group with no children also counts as requiring
     * login, because the loop never clears the flag. Children [login, no login] give false.
     */
    public boolean requiresLogin() {
        boolean isLogin = true;
        for (InfoChild child : childeren) {
            if (!child.requiresLogin()) {
                isLogin = false;
                break;
            }
        }
        return isLogin;
    }

}
