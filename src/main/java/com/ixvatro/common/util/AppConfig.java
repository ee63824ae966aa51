/*
 * Holds the app-wide settings as public fields with built-in defaults, with a single shared
 * instance registered through init and read back through getInstance. init also copies selected
 * values (ODV naming, the active EFA instance's encodings and base URL) into static fields of Odv
 * and HttpRequest, which are updated again only by another init or reload call. Per-instance EFA
 * settings live in the EfaConfigs map, keyed by the name ProfileManager reports as active.
 * loadRemoteConfig fetches a second configuration with this object as listener, and
 * onResponseReceived merges only the EFA entries whose keys are missing locally. init must run
 * before getInstance, reload or a remote merge, since each of them goes through the registered
 * instance.
 */
package com.ixvatro.common.util;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.config.RemoteConfigRequest;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * @class AppConfig
 * @brief Configuration object.
 * 
 */

public class AppConfig implements IHttpListener, Serializable {

	/**
	 * Registered configuration; null until init runs, and getInstance throws IllegalStateException
	 * while it stays null.
	 */
	private static AppConfig INSTANCE = null;

	/**
	 * Settings for one EFA server instance, stored in EfaConfigs by key. As a non-static inner
	 * class, each object keeps a reference to the AppConfig that created it, so serializing one
	 * also serializes that enclosing AppConfig.
	 */
	public class EfaConfig implements Serializable {
		public String Label = "";
		public String AddInfo_BaseUrl = null;
		public String AddInfo_AdditionalParameters = null;
		/**
		 * init copies this value of the active instance into HttpRequest.BASE_URL even when it is
		 * null.
		 */
		public String BaseUrl = null;
		public String CoordRequest_BaseUrl = null;
		public String CoordRequest_AdditionalParameters = null;
		public String DefaultEncoding = null;
		public String StopFinderRequest_AdditionalParameters = null;
		public boolean StopFinderRequest_IncludeDoNotSearchForStopsParameter = true;
		public String TripRequest_AdditionalParameters = null;
		public String TripRequest_BaseUrl = null;
		public String DepartureRequest_BaseUrl = null;
		public String DepartureRequest_AdditionalParameters = null;
		public String DepartureRequest_TowardsText_Blacklist = null;
		public String DepartureRequest_StopIDConversion = null;
		public int DepartureRequest_DefaultSubnet = 0;
		public boolean DepartureRequest_DisablePOIs = false;
		/**
		 * Starts empty for every instance; nothing in this class fills it.
		 */
		public Map<String, Integer> DepartureRequest_Subnets = new HashMap<String, Integer>();
		public String ParkingObjectRequest_AdditionalParameters = null;
		public String TimeTableRequest_BaseUrl = null;
		public String TimeTableRequest_AdditionalParameters = null;
		public boolean requiresBasicHTTPAuthentication = false;
		public String StopFinderRequest_BaseUrl = null;
		public boolean UseRealtime = true;
		/**
		 * init passes this to Xml.Encoding.valueOf, so it must match a constant name exactly:
		 * "UTF_8" selects Xml.Encoding.UTF_8, while "UTF-8", any other unknown name or null makes
		 * valueOf throw and init falls back to ISO_8859_1.
		 */
		public String XMLEncoding = null;
		/**
		 * When null, init leaves HttpRequest.URL_CHARSET_NAME at whatever value it already had.
		 */
		public String URLEncoding = null;
		public boolean RequiresSession = false;
		public String ElevationRequest_AdditionalParameters = null;
		public String ElevationRequest_BaseUrl = null;
		public String TripRequestCommandElevationProfile_AdditionalParameters;
	}

	/**
	 * Entry of TripRequestPoolCyclePathTypes, looked up by its map key; nothing in this class
	 * creates one.
	 */
	public class TripRequestPoolCyclePathType implements Serializable {
		public String Keys;
		public int NumberOfTrips;

		public String AdditionalParameters;
		public String ExcludedParameters;
	}

	/**
	 * Element type of the TripRequestPoolBatches array, which defaults to null.
	 */
	public class TripRequestPoolBatch implements Serializable {
		public int numberOfTrips;
		public String AdditionalParameters;
	}

	public class HandyTicketDETrafficNetworkConfig implements Serializable {

		public String name;
		public String kvpId;
		public int iconResId;
		public String supportEmail;
		public String agbUrl;
		public String version;
		public String pv;
		public String appId;
		public boolean splitStopName = false;

		public String systemName;

		/**
		 * Sets version to the fixed "3.0.2"; pv, appId and systemName stay null and splitStopName
		 * stays false.
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, int iconResId, String supportEmail, String agbUrl) {
			this.name = name;
			this.kvpId = kvpId;
			this.iconResId = iconResId;
			this.supportEmail = supportEmail;
			this.agbUrl = agbUrl;
			this.version = "3.0.2";
		}

		/**
		 * Leaves iconResId at 0 and supportEmail, agbUrl and version at null, unlike the other
		 * constructor.
		 */
		public HandyTicketDETrafficNetworkConfig(String name, String kvpId, String pv, String appId, String systemName, boolean splitStopName) {
			this.name = name;
			this.kvpId = kvpId;
			this.pv = pv;
			this.appId = appId;
			this.systemName = systemName;
			this.splitStopName = splitStopName;
		}
	}

	// Names
	public String Map_Name = "MVTT";
	/**
	 * init copies this into Odv.FULL_NAME_PATTERN only when non-null, so the default null keeps
	 * whatever Odv already holds.
	 */
	public String Odv_FullNamePattern = null; // Pattern for ODV full name
												// retrieval
	public String Odv_FullNameSeparator = null; // Separator for odv full name
												// pattern
	public boolean Odv_DontUseStatelessID = false; // Disables the usage of
													// stateless IDs

	// Context dependent URLs
	public String HelpForm_SupportEmail = null;
	public String HelpForm_SupportEmail_Header = null;
	public String HelpForm_Info_URL = null;
	public String HelpForm_OnlineHelpURL = null;
	public String Disruptions_ExternalURL = null;
	public String AVM_Hostname = null;
	public int AVM_Port = -1;
	public int[] CyclePath_PersistentZoomLevels = null;
	public String News_BaseUrl = null;
	public String MobileCommunity_Disruptions_BaseUrl = null;
	public String MobileCommunity_Disruptions_AllowedValues = null;
	public String CyclePaths_BaseUrl = null;
	public String CyclePaths_ImagesBaseUrl = null;
	public String CyclePaths_ThumbnailsBaseUrl = null;
	public String CyclePaths_ElevationProfileImagesBaseUrl = null;
	public String CyclePaths_ElevationProfileYAxisURL = null;
	public String CyclePaths_ChangelogUrl = null;
	public boolean CyclePaths_TreatZeroUpwardsMetersAsMaxElevation = false;

	// MapActivity configuration
	public String Map_Layer1_BaseUrl = "http://203.0.113.10:8081/mobileMaps/";
	public String Map_Layer1_BaseUrl_Hdpi = null;
	public String Map_Layer1_ConfigFile = "http://203.0.113.10:8081/mobileMaps/mapConfig.xml";
	public String Map_Layer1_Extension = "png";

	public String Map_Satellite_Layer1_BaseUrl = null;
	public String Map_Satellite_Layer1_ConfigFile = null;
	public String Map_Satellite_Layer1_Extension = null;
	public int Map_TiledLayer_Satellite_BackgroundColor = 0xFFCCCCCC;
	public String Map_Hybrid_Layer1_BaseUrl = null;
	public String Map_Hybrid_Layer1_ConfigFile = null;
	public String Map_Hybrid_Layer1_Extension = null;
	public int Map_TiledLayer_Hybrid_BackgroundColor = 0xFFCCCCCC;
	public String Map_IT_LOS_BaseUrl = null;
	public String Map_IT_LOS_ValidityFile = null;

	public String Map_OSM_Layer1_BaseUrl = null;
	public String Map_OSM_Layer1_ConfigFile = null;
	public String Map_OSM_Layer1_Extension = null;
	public String Map_Surroundings_POIDrawClasses = "39:40:41:42:43:44:45:46:47:48:49:50:51:52:53:54:55:56:57:58:59:60:61:62:63:64:65:66:67:68:69:70:71:72:78:79:80";
	public String Map_Surroundings_GisPointExcludedLayers = null;
	public String Map_Surroundings_GisPointDrawClasses = null;
	public String Map_Surroundings_POIHierarchies = null;
	public String Map_Surroundings_CallABikePOIHierarchies = null;
	public int Map_Surroundings_POI_MinZoomlevel = -1;
	public int Map_Surroundings_MinZoomlevel = 5;
	public int Map_InitX = -1;
	public int Map_InitY = -1;
	public boolean Map_ShowTripStripeView = false;
	public int Map_InitZoomlevel = 1;
	public int Map_DefaultZoomlevelCenteredOdv = -1;
	public int Map_DefaultZoomlevelInterchange = 5;
	public double Map_FallbackX = -1;
	public double Map_FallbackY = -1;
	public String Map_Locale = "de";
	public boolean Map_UseZoomButtons = true;

	public int Map_TiledLayer_BackgroundColor = 0xFFCCCCCC;
	/**
	 * Null by default; this class neither reads nor checks these map fields.
	 */
	public String Map_Copyright = null;
	public String Map_MapTypes = null;
	public String[] Map_NetworkPlans = null;
	public String Map_Offline_RedirectUrl = null;
	public String Map_Offline_BaseUrl = null;
	public String Map_GIS_BaseUrl = null;
	public String Map_GIS_Line_DrawClasses[] = null;
	public String Map_GIS_Area_DrawClasses[] = null;
	public boolean Map_Recalculate_onMap = false;
	public int Map_ParkingObject_MinZoomlevel = -1;
	public String Map_ParkingObject_Url = null;
	public boolean Map_ElevationProfileButton_ControlBar = false;
	public boolean Map_ScaleLayerEnabled = false;
	public boolean Map_ShowLetterBased_Points = false;
	public boolean Map_UseMotColors = true;
	public boolean Map_UseMotIcons = true;
	public boolean Map_RotateToBearing = false;
	public boolean Map_SupressOriginDestinationIcons = false;

	// Map Activity configuration
	public boolean Map_UseOneMap = false;

	// Elevation profile configuration
	public String ElevationProfile_InofficialBaseURL = null;
	public boolean ElevationProfile_Enabled = true;
	public boolean ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP = false;

	// Efa instance config
	public Map<String, EfaConfig> EfaConfigs = new HashMap<String, EfaConfig>();

	// Behaviour configuration
	public boolean ConfirmExitDialog = false;
	public int[] Departures_SuppressDirectionForMots = null;
	public int[] TripEvents_SuppressDirectionForMots = null;
	public boolean Departures_HideRelativeTimes = false;
	public String[] TripEvents_SupressChildEventsForMOTs = null;
	public String Departures_DisplayType = "Standard";
	public String TripEvents_DisplayType = "Standard";
	public String[] Departures_ShowNotesForMots = null;
	public String Trips_DisplayType = null;
	public boolean Departures_ShowPlatform = false;
	public boolean TripEvents_ShowPlatform = false;
	public String[] TripEvents_ShowIconsForProperties = null;
	public String[] TripEvents_ForceShortLineNameForMOTs = null;
	public boolean DepartureRequest_ForceUsingTypeAsMOT = false;
	public boolean TripRequest_ForceUsingTypeAsMOT = false;
	public ArrayList<String> TripRequest_DisableRouteAlternativesForNets = new ArrayList<String>();
	public String TripRequestPool_DefaultCyclePathType = null;
	public TripRequestPoolBatch[] TripRequestPoolBatches = null;
	public Map<String, TripRequestPoolCyclePathType> TripRequestPoolCyclePathTypes = new HashMap<String, TripRequestPoolCyclePathType>();
	public HashMap<Integer, String> Realtime_MOTDisclaimer = new HashMap<Integer, String>();
	public String TripEvents_IndoorImagesBaseURL = null;
	public int TripCalculation_NumberOfTrips = 4;
	public int TripCalculation_TripOverviewMotCharacterNum = 3;
	public String TripCalculation_PartialTripTripTicketKey = null;
	public boolean HERMES_LogFileIsEnabled = false;
	public boolean HERMES_Support_Enabled = false;
	public String Login_Mode = null;
	
	// Full depArr routing only -->
	public boolean Trips_SuppressDepArrChoice = false;
	public boolean Departures_SuppressDepArrChoice = false;
	public boolean TripSelection_Blocks_AutomaticallyProgressToNextTrip = false;
	public boolean TripSelection_PrivateBlocks = false;
	public boolean TripView_ShowTripKey = false;
	public boolean Departures_HowDoIGetThere_UseCoords = false;
	// <-- Full depArr routing only
	public boolean TripCalculation_DoNotShowTripsBeforeCalcTime = false;
	public boolean TripCalculation_UsePartialTripFareInformation = false;
	public String MobileTicketingServiceBaseUrl = null;
	public String Offline_Datadir = null;
	public boolean Disruptions_ShowReferenceLinks = false;
	public String GoogleAnalytics_UA = null;
	public String[] InfoPage_BikeRailUrl = null;
	public String[] InfoPage_ImprintUrl = null;
	public String[] InfoPage_OnlineHelpUrl = null;
	public String[] InfoPage_NewsUrl = null;
	public boolean PartialTrip_UseHikePathNameFromAttributesForHikeSegments = false;

	// --> Ticketing

	// Parameter-based stuff
	public String[] Ticketing_Backends = null;
	public HashMap<String, String[]> AdditionalScreens = null;

	// **** Shared ****
	public boolean Ticket_ShowOneClickWarningDialog = false;
	public boolean Ticket_ShowNonPurchasableTickets = true;
	public boolean Ticket_HideUnits = false;
	public boolean TicketView_UnitsAsPrefix = false;

	// **** HandyTicketDE ****
	public String HandyTicketDEBaseURL = null;
	public String HandyTicketDEAuskunftServerBaseURL = null;
	public String Ticket_CurrencyCode = "EUR";
	public String HandyTicketDELostPinUrl = null;
	public String HandyTicketDERegisterNewUserUrl = null;
	public Map<String, HandyTicketDETrafficNetworkConfig> HandyTicketDETrafficNetworkConfigs = null;
	public boolean HandyTicketDEConfigsAreExclusive = false;
	public boolean HandyTicketDE_AllowTrafficNetworkChange = false;

	// Generic, independent of the parameter-based stuff
	public boolean Ticket_List_HideUnits = false;
	public boolean Ticket_ShowGenercPurchaseButton = true;
	/**
	 * Static, so it is shared by every AppConfig object, is not written by serialization, and is
	 * not affected by registering a different instance through init.
	 */
	public static boolean Ticket_OrderNonPurchasableTicketsToBottom = false;
	public String[] Ticket_List = null;
	public String Ticket_TouchedZonesName = null;
	public String Ticket_UnitName = "Streifen";
	public String Ticket_SingleTicketIdentifier = null;
	public String Ticket_ShortTripTicketID = "NOT_SET";
	public boolean TicketingStuffLivesInATab = false;
	public boolean TicketView_ShowShoppingCartIcon = false;

	// <-- Ticketing

	// Parameter-based stuff
	public boolean Odv_SuppressCategoryInDescription = false;
	public boolean Odv_ShowPoiLinksInDescription = false;

	// Parameter-based stuff
	public String Feedback_SupportEmail = null;
	public String Feedback_SupportEmail_Header = null;
	public String Sharing_UrlShortener_BaseUrl = null;
	public HashMap<String, String> MessageOfTheDayUrl = new HashMap<String, String>();
	public String System_Phone = null;

	// Parameter-based stuff
	public String Sharing_Uri_Scheme = null;

	// Local UI
	public String OdvSuggest_SortedBy = "CLIENT_GUESS";
	public boolean OdvSuggest_UseContacts = false;
	public boolean OdvSuggest_SuppressCurrentLocationInLastOdvs = false;
	public String I18n_LengthUnit = "m";
	/**
	 * Not read anywhere in this class; loadRemoteConfig takes its URL as an argument instead.
	 */
	public String RemoteConfig = null;
	public boolean TimetableRequest_EnableDownload = false;
	public String TimetableRequest_Type = "TTB";
	public int[] TimetableRequest_SuppressDownloadForMots = null;
	public boolean Actionbar_EnableTitle = false;
	public boolean Actionbar_SupportsElevationProfile = false;
	public boolean Actionbar_SupportBackToRoutingPanelButton = true;
	public boolean Actionbar_SupportMapButtonOnRoutingPanel = false;
	public boolean ActionBar_MoreActionHasIndicator = true;
	public boolean RBL_SuppressAutomaticLogoffNotification = false;
	public boolean TripOverview_HideNotifications = false;
	public boolean TripOverview_SortITLast = false;
	public boolean TripView_ShowTicketsUnitName = false;
	public boolean TripView_ShowTicketListHint = true;
	public boolean TripView_ShowShoppingCartIcon = false;
	public boolean Profile_LastTripsEnabled = false;
	public boolean SavedRoutes_NoDescription = false;
	public boolean Departures_RemoveDeparturesWithNegativeTimes = false;
	public boolean DateTime_AlwaysShowHours = false;
	public int DriveSpeed_DefaultSelectedIndex = 1;
	public int WalkSpeed_DefaultSelectedIndex = 1;
	public int Settings_DefaultMaxWalkTime = 10;
	public String Settings_DefaultRouteType = "LEASTTIME";
	public int Settings_DefaultMaxCycleTime = 10;
	public int Settings_DefaultLineRestriction = 400;
	public int Settings_DefaultCycleType = 100;
	public boolean Settings_DefaultUseProxFootSearch = true;
	public boolean Settings_DefaultUseRealtime = true;
	/**
	 * The option lists start empty in every instance and are filled only from outside this class.
	 */
	public ArrayList<String> Settings_DifficultyOptions = new ArrayList<String>();
	public ArrayList<String> Settings_DriveSpeedOptions = new ArrayList<String>();
	public ArrayList<String> Settings_WalkSpeedOptions = new ArrayList<String>();
	public boolean Disruptions_HideNotificationIcon = false;
	public boolean Realtime_MarkEarlyDepsAsDelay = false;
	public String Mot_DefaultExcluded = null;
	public String Routing_DateTimePickerDialogType = null;
	public boolean Routing_RoutingDialog_DontUseIcons = false;
	public boolean Routing_RoutingDialog_ShowCoordinates = false;
	public boolean Routing_RoutingDialog_UseVia = false;
	public String RoutingActivity_RoutingControllerType = null;
	public boolean RoutingActivity_RoutingResultPageEnabled = false;
	public boolean AutoCompleteTextView_ClearButton_Visible_OnFocus = false;
	public boolean CustomDialog_ShowTitleIcons = false;
	public boolean ShoppingCart_ShowsIcon = false;
	public boolean Layout_Allow_RTL = false;
	public boolean Layout_RTL = false;
	public boolean Routing_Show_Vias_In_History = false;
	public boolean Map_CenterOnPOIClick = false;
	public boolean CyclePathsActivity_HasDetailsPage = true;
	public boolean Map_UseInteractiveTurnInstructions = false;
	public boolean Map_TooltipShowInfoIcon = false;
	public boolean Map_ModalTooltip = false;
	public boolean Map_ShowStopList_OnClick = false;
	public boolean Map_ShowDeparturesForStops = true;


	/**
	 * Registers the instance first, so every getInstance call below already returns the new
	 * object. The key from ProfileManager must be present in EfaConfigs, because the lookup below
	 * dereferences the entry directly; a missing key ends in NullPointerException after the
	 * instance and the Odv fields are set but before any HttpRequest field changes.
	 */
	public static void init(AppConfig instance) {
		INSTANCE = instance;
		String activeEfaKey = ProfileManager.getInstance().getActiveEfaKey();

		// Set values from configuration

		// ODV part
		if (AppConfig.getInstance().Odv_FullNamePattern != null)
			Odv.FULL_NAME_PATTERN = AppConfig.getInstance().Odv_FullNamePattern;
		// Same rule as the pattern: a null separator keeps Odv's current value.
		if (AppConfig.getInstance().Odv_FullNameSeparator != null)
			Odv.FULL_NAME_SEPARATOR = AppConfig.getInstance().Odv_FullNameSeparator;
		// Unlike the two fields above, both of these are copied unconditionally, so the defaults
		// "MVTT" and false overwrite any earlier Odv values.
		Odv.DEFAULT_MAP_TYPE = AppConfig.getInstance().Map_Name;
		Odv.IGNORE_STATELESS_ID = AppConfig.getInstance().Odv_DontUseStatelessID;

		// Efa instance config
		String xmlEncoding = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).XMLEncoding;
		// The catch covers both a null name and an unknown name, so init never fails on the
		// encoding and always leaves XML_ENCODING set.
		try {
			HttpRequest.XML_ENCODING = Xml.Encoding.valueOf(xmlEncoding);
		} catch (Exception e) {
			HttpRequest.XML_ENCODING = Xml.Encoding.ISO_8859_1;
		}
		// The EfaConfigs entry is looked up again for each value, so all three come from the same
		// active key read at the start of init.
		String urlEncoding = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).URLEncoding;
		if (urlEncoding != null)
			HttpRequest.URL_CHARSET_NAME = urlEncoding;
		// Copied even when null; the default "Efa1" entry from the constructor has a null BaseUrl,
		// so an instance with no other setup leaves HttpRequest without a base URL.
		HttpRequest.BASE_URL = AppConfig.getInstance().EfaConfigs.get(activeEfaKey).BaseUrl;
	}

	/**
	 * Returns the object passed to the most recent init and never creates one itself.
	 */
	public static AppConfig getInstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		}
		throw new IllegalStateException("No configuration has been set!");
	}

	/**
	 * 
	 * Re-applies the current configuration to the static settings
	 */
	public static void reload() {
		// Runs init again on the registered instance, so field changes made since then, or a
		// different active EFA key from ProfileManager, reach the Odv and HttpRequest statics.
		// Before any init it throws, because getInstance does.
		init(AppConfig.getInstance());
	}

	/**
	 * Protected, so instances come from subclasses or this package. Every new instance starts with
	 * one entry, "Efa1", whose only set value is its label; all URLs and encodings are null until
	 * something replaces them.
	 */
	protected AppConfig() {
		// Initialize with default values
		EfaConfig efaDefault = new EfaConfig();
		efaDefault.Label = "Default EFA";
		EfaConfigs.put("Efa1", efaDefault);
	}

	/**
	 * Passes this object as the listener, so the outcome arrives through the three callbacks below
	 * rather than as a return value.
	 */
	public void loadRemoteConfig(String remoteConfigUrl) {
		RemoteConfigRequest http = new RemoteConfigRequest(remoteConfigUrl, this);
		http.start();
	}

	/**
	 * An aborted remote load leaves the configuration exactly as it was.
	 */
	@Override
	public void onAborted(HttpRequest request) {
	}

	/**
	 * Partial content is ignored; merging waits for onResponseReceived.
	 */
	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	/**
	 * Merges into the registered instance from getInstance, not necessarily this object, so init
	 * must have run. Local entries always win: with local keys {Efa1} and remote keys {Efa1,
	 * Efa2}, only Efa2 is added and the local Efa1 is kept. No other remote field is taken over,
	 * and reload is not called, so HttpRequest statics stay as they are until the next init or
	 * reload.
	 */
	@Override
	public void onResponseReceived(HttpRequest request) {
		// Responses from any other request type are ignored.
		if (request instanceof RemoteConfigRequest) {
			RemoteConfigRequest rcRequest = (RemoteConfigRequest) request;
			// The remote side arrives as a complete AppConfig object, from which only its
			// EfaConfigs map is read below.
			AppConfig config = rcRequest.getRemoteConfig();

			// Only take over EFA configs which have not been set already
			for (Iterator<String> iterator = config.EfaConfigs.keySet().iterator(); iterator.hasNext();) {
				// Each remote key is checked on its own, so a remote map with several new keys
				// adds all of them in one pass.
				String key = iterator.next();
				// The remote EfaConfig object is put into the local map as is and still refers to
				// the remote AppConfig as its enclosing instance.
				EfaConfig efa = config.EfaConfigs.get(key);

				// if local config does not have this key, add it from remote
				// config
				if (!AppConfig.getInstance().EfaConfigs.containsKey(key))
					AppConfig.getInstance().EfaConfigs.put(key, efa);

			}
		}
	}
}
