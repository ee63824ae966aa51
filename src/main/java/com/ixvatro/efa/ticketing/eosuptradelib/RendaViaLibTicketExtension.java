/*
 * Holds the RenteroLibrary product data for one ticket: EOS product name, tariff level, origin
 * stop id and name, and validity start in milliseconds. RendaViaLib fills it while loading tickets
 * and reads it back for the availability check and for showing the product.
 */
package com.ixvatro.efa.ticketing.eosuptradelib;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.TicketExtension;

/**
 * Class to save eos-uptrade specific ticket data.
 */
public class RendaViaLibTicketExtension extends TicketExtension{
	public String getTariffLevel() {
		return tariffLevel;
	}

	public void setTariffLevel(String tariffLevel) {
		this.tariffLevel = tariffLevel;
	}

	protected String originStopId;
	protected String originStopName;
	protected String eosName;
	protected String tariffLevel;
	protected long startValidity;

	public RendaViaLibTicketExtension(){};
	public String getOriginStopId()
	{
		return originStopId;
	}

	public String getOriginStopName()
	{
		return originStopName;
	}
	
	/**
	 * A null odv leaves both stop fields unchanged. The id must parse as an int, or
	 * NumberFormatException is thrown. Both bounds are exclusive: "1000123" becomes "123", while
	 * "1000000" and "2000000" stay as they are.
	 */
	public void setOriginStop(Odv odv) 
	{
		if(odv!=null)
		{
			//Strips the 1000000 offset from stop ids between 1000000 and 2000000
			int originStopId = Integer.parseInt(odv.getID());			
			if (originStopId>1000000 && originStopId<2000000)
			{
				originStopId = originStopId-1000000;
			}
			this.originStopId = String.valueOf(originStopId);
			this.originStopName = odv.getName();
		}
	}
	
	public void setEOSName(String eosName){
		this.eosName = eosName;
	}
	
	public String getEOSName() {
		return eosName;
	}
	/**
	 * @param startValidity the startValidity to set
	 */
	public void setStartValidity(long startValidity) {
		this.startValidity = startValidity;
	}
	/**
	 * @return the startValidity
	 */
	public long getStartValidity()
	{
		return startValidity;
	}
}
