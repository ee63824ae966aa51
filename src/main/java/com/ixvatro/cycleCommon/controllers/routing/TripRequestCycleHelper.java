/*
 * Builds the name/value parameters added to one trip request for a single leg. The setters for
 * climbs, pseudo-routing and speed write keys into the shared map. The getters resolve each
 * setting in a fixed order: a GlobalDataManager value first, then the map, then the stored profile
 * preference. setPartialTripMode clears the keys of both leg modes and refills the set for mot 107
 * or 106, reading the getters as it goes. TripRequestPool reuses one instance per request: it
 * calls clear, then setPartialTripMode, then addGlobalOptions, and finally takes a copy through
 * getParameters.
 */
package com.ixvatro.cycleCommon.controllers.routing;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class TripRequestCycleHelper {

	/**
	 * The only mutable state. Every setter, setPartialTripMode, addGlobalOptions and clear read or
	 * write this map.
	 */
	HashMap<String, String> parameters = new HashMap<String, String>();
	
	/**
	 * Nothing in this class changes these two fields. They are used only in the mot 107 branch, as
	 * the mot_origin and mot_destination values.
	 */
	int motOrigin = 107;
	int motDestination = 107;
	
	/**
	 * Passing false removes the key instead of storing "0". getAvoidClimbs then falls through to
	 * the stored preference, which may itself be "1".
	 */
	public void setAvoidClimbs(boolean isAvoidClimbs) {
		if(isAvoidClimbs) {
			parameters.put("useElevationData", "1");
		}
		else {
			parameters.remove("useElevationData");
		}
	}
	
	/**
	 * Resolves the value in order: global value, then map entry, then the preference with default
	 * "0". For example, with no global value, no map key and no saved preference, it returns "0".
	 * The global value is cast, so it must be a String.
	 */
	public String getAvoidClimbs() {
		String globalValue = null;
		if(GlobalDataManager.getInstance().hasGlobalValue("useElevationData"))
		{
			globalValue = (String)GlobalDataManager.getInstance().getGlobalValue("useElevationData");
		}
		else
		{
			globalValue = (parameters.get("useElevationData")) ;
			if(globalValue == null) {
				globalValue = (ProfileManager.getInstance().getPrefs()).getString("useElevationData","0");
			}
		}
		return globalValue;
	}
	
	/**
	 * Same remove-on-false rule as setAvoidClimbs, applied to the usePseudoRouting key.
	 */
	public void setRouteOnBayernnetz(boolean isRouteOnBayernNetz) {
		if(isRouteOnBayernNetz) {
			parameters.put("usePseudoRouting", "1");
		}
		else {
			parameters.remove("usePseudoRouting");
		}
	}
	
	public String getRouteOnBayernnetz() {
		String globalValue = null;
		
		if(GlobalDataManager.getInstance().hasGlobalValue("usePseudoRouting"))
		{
			globalValue = (String)GlobalDataManager.getInstance().getGlobalValue("usePseudoRouting");
		}
		else
		{
			globalValue = (parameters.get("usePseudoRouting")) ;
			if(globalValue == null) {
				globalValue = (ProfileManager.getInstance().getPrefs()).getString("usePseudoRouting","0");
			}
		}
		return globalValue;
	}
	
	/**
	 * The value is stored unchecked. A null speed is kept as a null value, and getCyclingSpeed
	 * treats it as absent and falls back to the preference.
	 */
	public void setCyclingSpeed(String speed) {
		parameters.put("cycleSpeed", speed);
	}
	
	/**
	 * Same precedence as getAvoidClimbs, but the last-resort default is "16".
	 */
	public String getCyclingSpeed() {
		String cycleSpeed = null;
		if(GlobalDataManager.getInstance().hasGlobalValue("cycleSpeed"))
		{
			cycleSpeed = (String)GlobalDataManager.getInstance().getGlobalValue("cycleSpeed");
		}
		else
		{
			cycleSpeed = (parameters.get("cycleSpeed")) ;
			if(cycleSpeed == null) {
				cycleSpeed = (ProfileManager.getInstance().getPrefs()).getString("cycleSpeed","16");
			}
		}
		return cycleSpeed;
	}
	
	/**
	 * Removes the keys of both modes before adding any, so switching a reused helper between 107
	 * and 106 leaves no keys from the other mode. Any other mot value gets only the removals.
	 */
	public void setPartialTripMode(int mot) {
		
		//Remove all parameters, which are exclusive to the other trip type.
		parameters.remove("computeMonomodalTripBicycle");
		parameters.remove("bikeTakeAlong");
		parameters.remove("trITDepMod");
		parameters.remove("trITDepMOTvalue102");
		parameters.remove("mot_origin");
		parameters.remove("mot_destination");
		parameters.remove("cyclingActive");
		parameters.remove("trITMOTvalue100");
		
		removeCarParameters();
		
		//Add parameters, which are specific to the type of partial trip.
		if(mot == 107) {
			parameters.put("ptOptionsActive", "1");
			parameters.put("itOptionsActive", "1");
			parameters.put("cycleType", "107");
			parameters.put("calcOneDirection", "1");
			parameters.put("bikeTakeAlong", "1");
			parameters.put("trITMOTvalue100", "0");
			
			parameters.put("deviceMacro", "app");
			parameters.put("mot_origin", String.valueOf(motOrigin));
			parameters.put("mot_destination", String.valueOf(motDestination));
			// These getters run after the removals above, so each value comes from a global value,
			// a key still in the map, or the stored preference.
			parameters.put("cycleSpeed", getCyclingSpeed());
			parameters.put("usePseudoRouting", getRouteOnBayernnetz());
			parameters.put("useElevationData", getAvoidClimbs());
		}
		//If the type of partial trip is car, only add necessary parameters.
		else if(mot == 106) {
			parameters.put("locationServerActive", "1");
			parameters.put("parkingLocationInformation", "1");
			
			parameters.put("useProxFootSearch", "1");
			parameters.put("ptOptionsActive", "1");
			parameters.put("itOptionsActive", "1");
			parameters.put("mitProfileDataCar", "1");
			parameters.put("itIncidentDataCar", "1");
			parameters.put("mitOnlineDataCar", "1");
			parameters.put("outputOptionsActive", "1");
			
			parameters.put("calcNumberOfTrips", "0");
			parameters.put("computeMonomodalTripCar", "on");
			parameters.put("costFactorCar", "0");
			parameters.put("traveltimeFactorCar", "100");
			parameters.put("distanceFactorCar", "0");
			parameters.put("carOptions", "on");
			parameters.put("speedFactorCar", "100");
			parameters.put("routeType", "LEASTTIME");
			parameters.put("usePseudoRouting", "true");

			//Do not search for stops at origin and destination
			parameters.put("doNotSearchForStops_origin", "1");
			parameters.put("doNotSearchForStops_destination", "1");
		}
	}
	
	/**
	 * Also runs before the 107 branch. Shared keys such as ptOptionsActive are therefore removed
	 * and then put back by that branch.
	 */
	private void removeCarParameters() {
		parameters.remove("locationServerActive");
		parameters.remove("parkingLocationInformation");
		parameters.remove("useProxFootSearch");
		parameters.remove("ptOptionsActive");
		parameters.remove("itOptionsActive");
		parameters.remove("mitProfileDataCar");
		parameters.remove("itIncidentDataCar");
		parameters.remove("mitOnlineDataCar");
		parameters.remove("outputOptionsActive");
		parameters.remove("calcNumberOfTrips");
		parameters.remove("computeMonomodalTripCar");
		parameters.remove("costFactorCar");
		parameters.remove("traveltimeFactorCar");
		parameters.remove("distanceFactorCar");
		parameters.remove("carOptions");
		parameters.remove("speedFactorCar");
		parameters.remove("routeType");
		parameters.remove("usePseudoRouting");
	}

	public void requestTrips() {

	}
	
	/**
	 * Joins the entries as key=value, each followed by "&", so {a=1} gives "a=1&" and an empty map
	 * gives "". The order follows HashMap iteration, and values are not encoded.
	 */
	public String getParametersAsString() {
		StringBuffer sb = new StringBuffer();
		for(Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		return sb.toString();
	}

	/**
	 * Returns a shallow copy. TripRequestPool calls clear on the same helper for the next leg, and
	 * that must not empty the map already given to a TripRequest.
	 */
	public HashMap<String, String> getParameters() {
		return (HashMap<String, String>)parameters.clone();
	}

	public void clear() {
		parameters.clear();
	}
	
	/**
	 * This method adds a set of global search parameters to this request.
	 */
	public void addGlobalOptions(Map<String, String> globalOptions) {
		// putAll overwrites any same-named keys that setPartialTripMode put earlier. A null map
		// throws NullPointerException.
		parameters.putAll(globalOptions);
	}
}
