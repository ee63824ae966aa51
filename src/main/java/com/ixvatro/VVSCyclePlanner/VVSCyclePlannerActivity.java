/*
 * Empty subclass of MainScreen that adds nothing and inherits everything.
 */
package com.ixvatro.VVSCyclePlanner;

import com.ixvatro.cycleCommon.template.MainScreen;

public class VVSCyclePlannerActivity extends MainScreen {

}
