/*
 * Value holder for one fragment operation, with its action code, tag, fragment, arguments and back
 * stack flag, so it can be stored and carried out later. The full constructor fits a replace; the
 * tag-only one fits actions that need just a tag, leaving fragment and args null and the back
 * stack flag false.
 */
package de.rendavia.mticket;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class EosFragmentTransaction {
    public static final int ACTION_REPLACE = 0;
    public static final int ACTION_POPBACKSTACK = 1;
    public static final int ACTION_REMOVE = 2;

    private boolean addToBackStack;
    private String tag;
    private Fragment fragment;
    private Bundle args;
    private int action;

    public EosFragmentTransaction(Fragment fragment, boolean addToBackStack, String tag, Bundle args, int action) {
        this.fragment = fragment;
        this.addToBackStack = addToBackStack;
        this.tag = tag;
        this.args = args;
        this.action = action;
    }

    public EosFragmentTransaction(String tag, int action) {
        this.fragment = null;
        this.addToBackStack = false;
        this.tag = tag;
        this.args = null;
        this.action = action;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getArgs() {
        return args;
    }

    public int getAction() {
        return action;
    }
}
