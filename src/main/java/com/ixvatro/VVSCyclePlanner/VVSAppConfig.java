/*
 * Profile-specific configuration: the constructor lets AppConfig build its defaults, then
 * overwrites the inherited fields with this app's server URLs, map layers and UI switches. It also
 * fills the trip request pool with three batches and six named cycle path types.
 * VVSCyclePlannerApp installs an instance through AppConfig.init before the rest of the
 * application starts.
 */
package com.ixvatro.VVSCyclePlanner;

import com.ixvatro.common.util.AppConfig;

public class VVSAppConfig extends AppConfig {
	/**
	 * Protected, so instances come from this package or subclasses, as in
	 * VVSCyclePlannerApp.onCreate; super() must run first because the lines below overwrite values
	 * it sets up.
	 */
	protected VVSAppConfig() {
		super();
		
		//Set parameters for specific profiles
		AppConfig.EfaConfig efa=EfaConfigs.get("Efa1");

		efa.BaseUrl = "http://www2.transit.example/androidCycle/";
		
		efa.URLEncoding = "8859-1";
		
		// This assignment replaces the one just above, so the effective URLEncoding is "UTF-8".
		efa.URLEncoding = "UTF-8";
		
		efa.ElevationRequest_AdditionalParameters = "purpose=RRPApp.Detail&2ndElevation=1&2ndPurpose=RRP2.Overview";
		
		efa.StopFinderRequest_IncludeDoNotSearchForStopsParameter = false;
		
		efa.StopFinderRequest_AdditionalParameters = "suggest_macro2=vvs&";
		
		efa.TripRequestCommandElevationProfile_AdditionalParameters = "purpose=RRPApp.Detail&2ndElevation=1&2ndPurpose=RRP2.Overview";
		
		efa.RequiresSession = true;
		
		ActionBar_MoreActionHasIndicator = false;
		
		Actionbar_SupportBackToRoutingPanelButton=false;
		
		DateTime_AlwaysShowHours=true;
		
		CyclePath_PersistentZoomLevels = new int[] {1, 2, 3, 4, 5, 6};
		
		CyclePathsActivity_HasDetailsPage = false;
		
		CyclePaths_ChangelogUrl = "http://www2.transit.example/bike/xml/src/include/region_cyclepaths_changelog.json";
		
		CyclePaths_BaseUrl = "http://efa.transit.example/bike/";
		
		CyclePaths_ImagesBaseUrl = "http://efa.transit.example";
		
		CyclePaths_ThumbnailsBaseUrl = "http://efa.transit.example/bike/images/routeLogos/";
		
		CyclePaths_TreatZeroUpwardsMetersAsMaxElevation=true;
		
		Departures_DisplayType = "PlannedAndRealtime";
		
		ElevationProfile_InofficialBaseURL = "http://efa.transit.example";
		
		ElevationProfile_UseElevationProfileImageDialog_ForInofficialCP=true;
		
		HelpForm_SupportEmail="bikeplanner@transit.example";
		
		HelpForm_SupportEmail_Header = "Transit Radroutenplaner App: Android Feedback";
		
		Map_DefaultZoomlevelCenteredOdv = 4;
		
		Map_Surroundings_MinZoomlevel = 4;
		
		Map_RotateToBearing = true;
		
		Map_InitY = 750850;
		
		Map_InitX = 3514349;
		
		Map_DefaultZoomlevelInterchange = 4;
		
		Map_Layer1_ConfigFile = "http://map.transit.example/maps/Region/Map/script_rrp/mapSettings.js";
		
		Map_Layer1_BaseUrl = "http://map.transit.example/maps/Region/Map/tiles/";
		
		Map_Name = "NBWT";
		
		Map_Satellite_Layer1_ConfigFile = "http://map.transit.example/maps/Region/Map/script_rrp/stadtMapSettings.js";
		
		Map_Satellite_Layer1_BaseUrl = "http://map.transit.example/maps/Region/Stadtkarte/tiles/";
		
		Map_Satellite_Layer1_Extension = "png";
		
		Map_Hybrid_Layer1_ConfigFile = "http://map.transit.example/maps/Region/Luftbilder/script/mapSettings.js";
		
		Map_Hybrid_Layer1_BaseUrl = "http://map.transit.example/maps/Region/Luftbilder/Bild/";
		
		Map_Hybrid_Layer1_Extension = "jpg";
		
		Map_Surroundings_POIDrawClasses = null;
		
		// Colon-separated list of sixteen hierarchy codes.
		Map_Surroundings_POIHierarchies = "MB:MD:ME:MF:GC:GD:HA:HB:HC:HD:CA:CB:CE:CC:KA:KB";
		
		// The same first four codes as Map_Surroundings_POIHierarchies, kept as a separate list.
		Map_Surroundings_CallABikePOIHierarchies = "MB:MD:ME:MF";
		
		Map_ModalTooltip = true;
		
		Map_ShowDeparturesForStops = true;
		
		Map_UseZoomButtons = false;
		
		OdvSuggest_SuppressCurrentLocationInLastOdvs=true;
		
		Odv_SuppressCategoryInDescription=true;
		
		Odv_ShowPoiLinksInDescription=true;
		
		Profile_LastTripsEnabled=true;
		
		Routing_DateTimePickerDialogType = "WHEEL";
		
		RoutingActivity_RoutingControllerType = "sequential";
		
		RoutingActivity_RoutingResultPageEnabled = true;
		
		TripRequest_ForceUsingTypeAsMOT = true;
		
		// "EPIC_ROUTE" is one of the keys put into TripRequestPoolCyclePathTypes below, so the
		// default resolves to rpfpe.
		TripRequestPool_DefaultCyclePathType="EPIC_ROUTE";
		
		// Each batch names a cycle path type and a trip count; "PUBLIC_TRANSPORT" and "VIA" match
		// map keys registered below. The array order rpb, rpb2, rpb3 gives 4 + 1 + 1 = 6 trips in
		// total.
		AppConfig.TripRequestPoolBatch rpb = new AppConfig.TripRequestPoolBatch();
		rpb.AdditionalParameters="PUBLIC_TRANSPORT";
		rpb.numberOfTrips=4;
		
		AppConfig.TripRequestPoolBatch rpb2 = new AppConfig.TripRequestPoolBatch();
		rpb2.AdditionalParameters="DYNAMIC,cyclePathType";
		rpb2.numberOfTrips=1;
		
		AppConfig.TripRequestPoolBatch rpb3 = new AppConfig.TripRequestPoolBatch();
		rpb3.AdditionalParameters="VIA";
		rpb3.numberOfTrips=1;
		
		TripRequestPoolBatches=new AppConfig.TripRequestPoolBatch[]{rpb,rpb2,rpb3};
		
		AppConfig.TripRequestPoolCyclePathType rpfpe = new AppConfig.TripRequestPoolCyclePathType();
		// Unlike the three routes that follow, this one uses cycleSpeed=15 instead of 20 and is
		// the only one here that sets NumberOfTrips; the others keep the class default.
		rpfpe.AdditionalParameters="mobileAppMacro=1&mobileAppAttractiveMacro=1&coordOutputFormatTail=0&cycleSpeed=15&elevFac=0&itOptionsActive=1&preferGreenTracks=1&ptOptionsActive=1";
		rpfpe.NumberOfTrips=1;
		
		TripRequestPoolCyclePathTypes.put("EPIC_ROUTE", rpfpe);
		
		AppConfig.TripRequestPoolCyclePathType rpfpf = new AppConfig.TripRequestPoolCyclePathType();
		rpfpf.AdditionalParameters="mobileAppMacro=1&mobileAppFastMacro=1&coordOutputFormatTail=0&cycleSpeed=20&elevFac=0&itOptionsActive=1&preferGreenTracks=1&ptOptionsActive=1";
		TripRequestPoolCyclePathTypes.put("FAST_ROUTE", rpfpf);
		
		AppConfig.TripRequestPoolCyclePathType rpfps = new AppConfig.TripRequestPoolCyclePathType();
		rpfps.AdditionalParameters="mobileAppMacro=1&mobileAppSportyMacro=1&coordOutputFormatTail=0&cycleSpeed=20&elevFac=0&itOptionsActive=1&preferGreenTracks=1&ptOptionsActive=1";
		TripRequestPoolCyclePathTypes.put("COMPETITIVE_ROUTE", rpfps);
		
		AppConfig.TripRequestPoolCyclePathType rpfpsp = new AppConfig.TripRequestPoolCyclePathType();
		// Only CUSTOM_ROUTE sets Keys, a comma-separated list of option names that includes
		// cycleSpeed and elevFac, which also appear in its AdditionalParameters.
		rpfpsp.Keys="prefHikePath,useSignedRoute,usePseudoRouting,preferAsphaltTracks,preferGreenTracks,cycleSpeed,elevFac";
		rpfpsp.AdditionalParameters="mobileAppMacro=1&mobileAppIndividualMacro=1&coordOutputFormatTail=0&cycleSpeed=20&elevFac=0&itOptionsActive=1&preferGreenTracks=1&ptOptionsActive=1";
		TripRequestPoolCyclePathTypes.put("CUSTOM_ROUTE", rpfpsp);
		
		AppConfig.TripRequestPoolCyclePathType rpfObb = new AppConfig.TripRequestPoolCyclePathType();
		rpfObb.AdditionalParameters="mot_destination=102&mot_origin=102&mobileAppMacro=1&mobileAppPublicTransportMacro=1";
		// Only this type sets ExcludedParameters, a comma-separated list of parameter names; it
		// includes the cycling options that the bike route types pass in their
		// AdditionalParameters.
		rpfObb.ExcludedParameters="cycleSpeed,preferGreenTracks,usePseudoRouting,prefHikePath,useSignedRoute,preferAsphaltTracks,elevFac,calcNumberOfTrips,itOptionsActive,ptOptionsActive,imparedOptionsActive,excludedMeans,routeType,calcOneDirection,useRealtime,calcNumberOfTrips,coordListOutputFormat,coordOutputFormat,coordOutputFormatTail";
		TripRequestPoolCyclePathTypes.put("PUBLIC_TRANSPORT", rpfObb);

		AppConfig.TripRequestPoolCyclePathType rpfVia = new AppConfig.TripRequestPoolCyclePathType();
		// Uses the same mot_origin/mot_destination pattern as PUBLIC_TRANSPORT, with a different
		// value and no ExcludedParameters.
		rpfVia.AdditionalParameters="mot_destination=107&mot_origin=107&mobileAppViaMacro=1";
		TripRequestPoolCyclePathTypes.put("VIA", rpfVia);
		
		AutoCompleteTextView_ClearButton_Visible_OnFocus=true;
		Actionbar_SupportsElevationProfile=false;
		
		Routing_RoutingDialog_UseVia=true;
		Routing_RoutingDialog_DontUseIcons=true;
		Routing_RoutingDialog_ShowCoordinates=true;
		Routing_Show_Vias_In_History=true;
		Map_ShowStopList_OnClick=true;
		Map_ShowLetterBased_Points=true;
		Map_ElevationProfileButton_ControlBar=true;
		Map_Recalculate_onMap=true;
		Map_UseOneMap=true;
		
		OdvSuggest_SortedBy="VVS_STYLE";
		
		SavedRoutes_NoDescription=true;
	}

}
