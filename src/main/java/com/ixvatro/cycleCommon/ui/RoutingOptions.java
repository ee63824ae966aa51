package com.ixvatro.cycleCommon.ui;

/**
 * Options of a trip request that a routing panel offers beside its points. The panels of this app
 * keep their options in the profile (route settings), so they report none.
 */
public class RoutingOptions {
}
