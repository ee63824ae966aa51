/*
 * Adds nothing to BuildInfo; gives it a name in the helper package.
 */
package de.rendavia.ticketkauf.helper;

import de.rendavia.ticketkauf.productlist.view.BuildInfo;

public class Config extends BuildInfo {
}
