package de.rendavia.ticketkauf.productlist.view;

/**
 * Contains version information about the build.
 */
public class BuildInfo {
	
	/** The date/time of the build */
	public static final String BUILD_DATE_TIME = "2013-12-13 12:01";
	
	/** The SVN revision number of the source-code used in the build */
	public static final String SVN_REVISION_MTICKET = "46482";
	
	/** The SVN revision number of the source-code used in the build */
	public static final String SVN_REVISION_TICKETKAUF = "46476";
	
	/** The backends built together with this app */
	public static final String BACKENDS = "BackendMvvLive, BackendMvgP, BackendSBahnMucLive";
	
	/** Whether the options menu is inflated */
	public static final boolean INFLATE_OPTIONS_MENU = true;

	/** Whether the action bar home button acts as up */
	public static final boolean ACTIONBAR_HOME_AS_UP = false;
	
}
