package net.solnevan.beans;

/**
 * One row of the states table: the state a location pattern belongs to, and its abbreviation.
 * The feeds do not read the row's region.
 */
public class StateCfg {
	private String state = null;
	private String location = null;
	private String stateAbbr = null;

	public StateCfg(String state, String location, String region, String stateAbbr) {
		this.state = state;
		this.location = location;
		this.stateAbbr = stateAbbr;
	}

	public String getState() {
		return state;
	}

	/**
	 * A lowercase regex that DB.getState and DB.getStateAbbr look for in a job's location.
	 */
	public String getLocation() {
		return location;
	}

	public String getStateAbbr() {
		return stateAbbr;
	}
}
