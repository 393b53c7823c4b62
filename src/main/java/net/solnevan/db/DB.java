/*
 * Loads lookup data from a database over JDBC and caches most of it for reuse: sponsor sites per
 * region, state configurations, category maps, keyword lists, Backpage locations and CJK city
 * names. Each loader loads the driver class, opens its own connection with the stored url and
 * credentials, closes it in a finally block, and on any exception prints the stack trace and keeps
 * whatever it had filled so far. The state, category, keyword and CJK caches are static and shared
 * by all instances, while the sponsor-site and Backpage caches belong to one instance. Getters
 * load lazily when their cache is null, and refresh methods reload. Sponsor sites are also turned
 * into a Lucene filter query, and job descriptions come from a second database at jobsUrl.
 */
package net.solnevan.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solnevan.beans.StateCfg;
import net.solnevan.search.Searcher;
import net.solnevan.util.GlobalConstants;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.search.TermQuery;

public class DB {
	
	private String url = null;
	private String username = null;
	private String password = null;
	private String driverName = null;
	private String jobsUrl = null;
	
	/**
	 * Null means not yet loaded; getStateCfg replaces it with an empty list before querying.
	 */
	private static List<StateCfg> states = null;
	private static Map<Integer, String> categories = null;
	private static Map<Integer, Integer> olxCategories = null;
	private static  Map<Integer, String> backpageCategories = null;
	private static Map<String, List<String>> keywords = null;
	/**
	 * Keyed by trimmed, lowercased English city name, with the CJK name as value.
	 */
	private static Map<String, String> cjkcities = null;
	/**
	 * Maps a region to its active sponsor sites; a region gets a key only after its query has been
	 * read to the end, so a failed load is retried on the next call.
	 */
	private Map<String, List<String>> validSponsorSitesByRegion = null;
	private Map<String, Map<String, String>> backPageLocationsByRegion = null;
	
	public DB(String url, String jobsUrl, String username, String password, String driverName) {
		this.url = url;
		this.jobsUrl = jobsUrl;
		this.username = username;
		this.password = password;
		this.driverName = driverName;
	}
	
	public boolean isValidSponsoredJobs(String site, String region) {
		// A null result means the region's query failed; the second call is then a cache hit.
		if(getValidSponsorSites(region) != null) {
			return getValidSponsorSites(region).contains(site);
		} else {
			return false;
		}
	}
	
	/**
	 * Not cached: each call queries cjk_city and maps CJK name to English, the reverse direction
	 * of getCJKCities, which reads a different table. On duplicate CJK names the last row wins.
	 */
	public synchronized Map<String, String> getCjkCities(String region) {
		Map<String,String> cities = new HashMap<String,String>();
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				String query = "SELECT cjk, en FROM cjk_city WHERE region = ?";
				PreparedStatement stmt = conn.prepareStatement(query);
				stmt.setString(1, region);
				ResultSet rs = stmt.executeQuery();
				while(rs.next()) {
					cities.put(rs.getString(1), rs.getString(2));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return cities;
	}
	
	public synchronized List<String> getValidSponsorSites(String region) {
		if(validSponsorSitesByRegion == null) {
			validSponsorSitesByRegion = new HashMap<String, List<String>>();
		}
		// The special region "*allnogeoip*" selects sponsors with empty geo-IP allow and block
		// lists instead of matching on country. Once it is cached, the country lookup below finds
		// the key and is skipped.
		if(region.equals("*allnogeoip*") && !validSponsorSitesByRegion.containsKey(region)) {
			try {
				Class.forName(this.driverName);
				String s;
				Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
				try {
					Statement stmt = conn.createStatement();
					// A sponsor counts when active and in one of three schemes: 1 if today lies
					// within its start and expiry dates, 2 if viewcount exceeds numviews, 3 if
					// viewcount exceeds numclicks.
					String query = "select site from sponsor_jobs where active = 1 and geo_ip_countries = '' and blocked_geo_ip_countries = '' and ((scheme = 1 and start_date <= date(now()) and expiry_date >= date(now())) or (scheme = 2 and viewcount > numviews) or  (scheme = 3 and viewcount > numclicks))";
					List<String> sites = new ArrayList<String>();
					ResultSet rs = stmt.executeQuery(query);
					while(rs.next()) {
						s = rs.getString("site");
						// Sites listed in GlobalConstants.excludedSites are dropped even when the
						// query returns them.
						if(!GlobalConstants.excludedSites.contains(s)) {
							sites.add(s);
						}
					}
					this.validSponsorSitesByRegion.put(region, sites);
					rs.close();
					stmt.close();
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					conn.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(!validSponsorSitesByRegion.containsKey(region)) {
			try {
				Class.forName(this.driverName);
				String s;
				Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
				try {
					String query = "select site from sponsor_jobs where active = 1 and (country like ?) and ((scheme = 1 and start_date <= date(now()) and expiry_date >= date(now())) or (scheme = 2 and viewcount > numviews) or  (scheme = 3 and viewcount > numclicks))";
					PreparedStatement stmt = conn.prepareStatement(query);
					// The region must appear as a space-delimited token in the country column:
					// "US" becomes "% US %", which matches " UK US CA " but not " USA ".
					stmt.setString(1, "% " + region + " %");
					List<String> sites = new ArrayList<String>();
					ResultSet rs = stmt.executeQuery();
					while(rs.next()) {
						s = rs.getString("site");
						if(!GlobalConstants.excludedSites.contains(s)) {
							sites.add(s);
						}
					}
					this.validSponsorSitesByRegion.put(region, sites);
					rs.close();
					stmt.close();
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					conn.close();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Null if the region's load failed; an empty list if it succeeded with no sites.
		return validSponsorSitesByRegion.get(region);
	}

	
	/**
	 * Returns null when there are no sites; otherwise each site becomes a SHOULD term clause on
	 * the "net.solnevan.job.site" field.
	 */
	public synchronized Query getValidSponsorQuery(String region) {
		List<String> allSponsorSites = getValidSponsorSites(region);
		if(allSponsorSites == null) {
			return null;
		} else if (allSponsorSites.size() == 0){
			return null;
		} else {
			BooleanQuery siteQuery = new BooleanQuery();
			for(int i = 0; i < allSponsorSites.size(); i++) {
				siteQuery.add(new TermQuery(new Term("net.solnevan.job.site", allSponsorSites.get(i))), BooleanClause.Occur.SHOULD);
			}
			// Wrapping the boolean query as a filter inside ConstantScoreQuery gives every
			// matching document the same score, so sponsor membership only selects and does not
			// rank.
			return new ConstantScoreQuery(new QueryWrapperFilter(siteQuery));
		}
	}
	
	/*
	 * Fetch the state configurations from DB. 
	 */
	public void getStateCfg() {		
		if(DB.states != null) {
			return;
		}
		
		// Assigned before querying, so a failed load leaves an empty list, and later calls return
		// early without retrying.
		DB.states = new ArrayList<StateCfg>();
		
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				String query = "SELECT state, location, region, abbrevation from states";
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
                     // extract data from the ResultSet
                while(rs.next()){
                    // The arguments follow the column order state, location, region, abbrevation,
                    // with the column spelled as in the table.
                    StateCfg stateCfg = new StateCfg(rs.getString("state"),
                    								 rs.getString("location"),
                    								 rs.getString("region"),
                    								 rs.getString("abbrevation"));
                    DB.states.add(stateCfg);
                }
                rs.close();
                stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * Get the state which the location belongs to.
	 * 
	 * @param location The location
	 * @return String The matched state for location
	 */
	public String getState(String location) {
		if(DB.states == null)
			getStateCfg();
		
		try {
			for(StateCfg stateCfg : states) {
				String loc = stateCfg.getLocation();
				// The stored location is used as a regular expression surrounded by ".*?", which
				// makes this a contains test. Only the input is lowercased, so a pattern with
				// uppercase letters never matches. For example "North Sydney" becomes "north
				// sydney" and matches "sydney". The first configuration in row order wins, and a
				// null location throws inside the try and yields "".
				if(location.toLowerCase().matches(".*?" + loc + ".*?"))
					return stateCfg.getState();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		// Also returned when no configuration matches, including when the state list is empty.
		return "";
    }
	
	/*
	 * Get the state abbreviate which the location belongs to.
	 * 
	 * @param location The location
	 * @return String The matched state abbreviate for location
	 */
	public String getStateAbbr(String location) {
		if(DB.states == null)
			getStateCfg();
		
		try {
			for(StateCfg stateCfg : DB.states) {
				String loc = stateCfg.getLocation();
				// Same matching as getState, but the abbreviation of the first match is returned.
				if(location.toLowerCase().matches(".*?" + loc + ".*?"))
					return stateCfg.getStateAbbr();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		return "";
    }
	
	/**
	 * Load the list of Job categories from the database.
	 */
	public void refreshCategories() {
		
		// A fresh map replaces the old one before loading, so a failure leaves it empty or partly
		// filled. getCategories then sees a non-null map and does not reload.
		DB.categories = new HashMap<Integer, String>();
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				Statement stmt = conn.createStatement();
				String query = "SELECT id, category FROM categories ORDER BY id ASC";
				ResultSet rs = stmt.executeQuery(query);
				
				while(rs.next()) {
					// The ORDER BY is lost once rows go into a HashMap; a duplicate id keeps the
					// last category.
					DB.categories.put(new Integer(rs.getInt("id")), rs.getString("category"));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load the map of OLX Categories from the database.
	 */
	public void refreshOlxCategories() {
		
		// Same replace-then-load pattern as refreshCategories, mapping each category id to its OLX
		// id.
		DB.olxCategories = new HashMap<Integer, Integer>();
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				Statement stmt = conn.createStatement();
				String query = "SELECT category_id, olx_id FROM olx_categories ORDER BY category_id ASC";
				ResultSet rs = stmt.executeQuery(query);
				
				while(rs.next()) {
					DB.olxCategories.put(new Integer(rs.getInt("category_id")), new Integer(rs.getInt("olx_id")));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Load the map of Backpage Categories from the database.
	 */
	public void refreshBackpageCategories() {
		
		// Same replace-then-load pattern, mapping each category id to its Backpage id string.
		DB.backpageCategories = new HashMap<Integer, String>();
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				Statement stmt = conn.createStatement();
				String query = "SELECT category_id, backpage_id FROM backpage_categories ORDER BY category_id ASC";
				ResultSet rs = stmt.executeQuery(query);
				
				while(rs.next()) {
					DB.backpageCategories.put(new Integer(rs.getInt("category_id")), rs.getString("backpage_id"));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Function to get the keywords for the category
	 * @param category
	 * @return
	 */
	public List<String> getKeywords(String category) {
		
		List<String> toReturn = new ArrayList<String>();
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				String query = "SELECT category_id, keywords FROM job_titles WHERE category_id = ? ORDER BY category_id ASC";
				PreparedStatement stmt = conn.prepareStatement(query);
				// The category id is bound as a string. Each matching row adds its whole keywords
				// value as one list entry, unsplit. An unknown id or a failure gives an empty
				// list.
				stmt.setString(1, category);
				ResultSet rs = stmt.executeQuery();
				
				while(rs.next()) {
					toReturn.add(rs.getString("keywords"));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
	/**
	 * Fetch from db
	 * @return the Locations for BackPage by region
	 */
	public Map<String, String> getBackPageLocationsByRegion(String region) {
		if(this.backPageLocationsByRegion == null) {
			refreshBackPageLocations();
		}
		// An unknown region gets a new empty map that is not stored, so changes to it are not
		// kept.
		return this.backPageLocationsByRegion.get(region) == null ? new HashMap<String, String>() : this.backPageLocationsByRegion.get(region);
	}
	
	/**
	 * Refresh Backpage locations
	 */
	public void refreshBackPageLocations() {
		// The existing map is kept, so a refresh merges rows into it: a location's url is
		// overwritten, but locations no longer in the table stay.
		if(this.backPageLocationsByRegion == null) {
			this.backPageLocationsByRegion = new HashMap<String, Map<String, String>>();
		}
		
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				Statement stmt = conn.createStatement();
				String query = "SELECT location, url, region FROM backpage_locations";
				ResultSet rs = stmt.executeQuery(query);
				while(rs.next()) {
					String location = rs.getString("location");
					String url = rs.getString("url");
					String region = rs.getString("region");
					Map<String, String> locations = this.backPageLocationsByRegion.get(region);
					// The first row seen for a region creates that region's inner map.
					if(locations == null) {
						locations = new HashMap<String, String>();
					}
					locations.put(location, url);
					this.backPageLocationsByRegion.put(region, locations);
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return the Olx Categories
	 */
	public Map<Integer, Integer> getOlxCategories() {
		if(DB.olxCategories == null) {
			refreshOlxCategories();
		}
		
		return DB.olxCategories;
	}
	
	/**
	 * @return the Backpage Categories
	 */
	public Map<Integer, String> getBackpageCategories() {
		if(DB.backpageCategories == null) {
			refreshBackpageCategories();
		}
		
		return DB.backpageCategories;
	}
	
	/**
	 * @return the Categories
	 */
	public Map<Integer, String> getCategories() {
		if(DB.categories == null) {
			refreshCategories();
		}
		
		return DB.categories;
	}
	
	/*
	 * Load the list of CJK cities with mapping from the database
	 */
	private void refreshCJKCities() {
		
		// The static map is created once and never cleared, so repeated refreshes add to it.
		if (cjkcities == null) {
			cjkcities = new HashMap<String, String>();
		}
		try {
			Class.forName(this.driverName);
			Connection conn = DriverManager.getConnection(this.url, this.username, this.password);
			try {
				Statement stmt = conn.createStatement();
				String query = "select en,cjk from cjk_cities";
				ResultSet rs = stmt.executeQuery(query);
				
				while (rs.next()) {
					// A null en value throws here, and the inner catch stops the load with only
					// the earlier rows stored.
					cjkcities.put(rs.getString("en").trim().toLowerCase(), rs.getString("cjk"));
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Get the list of CJK cities with mapping from the database
	 * 
	 * @return list of CJK cities with mapping. empty if list not loaded
	 */
	public Map<String, String> getCJKCities() {
		
		// If CJK cities mapping was not loaded then load them
		if (cjkcities == null)
			refreshCJKCities();

		// May be empty or partial if loading failed; a non-null map is never reloaded.
		return cjkcities;
	}
	
	/**
	 * @return the keywords
	 */
	public Map<String, List<String>> getKeywords() {
		
		// Built once from the category ids, with one database query per category. Each id is keyed
		// by its decimal string, so 7 becomes "7".
		if(DB.keywords == null) {
			DB.keywords = new HashMap<String, List<String>>();
			for(Integer categoryId : getCategories().keySet()) {
				String category = categoryId.toString();
				DB.keywords.put(category, getKeywords(category));
			}
		}
		
		return DB.keywords;
	}
	
	
	/**
	 * Get the description of a jobs
	 * @param jobref
	 * @return
	 */
	public String getDescription(String jobref) {
		String description = "";
		try {
			Class.forName(this.driverName);
			// Uses jobsUrl instead of url, with the same username and password.
			Connection conn = DriverManager.getConnection(this.jobsUrl, this.username, this.password);
			try {
				String query = "select summary from jobs where jobref=?";
				PreparedStatement stmt = conn.prepareStatement(query);
				// The jobref passes through Searcher.getOrigJobRef before it is used as the lookup
				// key.
				stmt.setString(1, Searcher.getOrigJobRef(jobref));
				ResultSet rs = stmt.executeQuery();
				
				// Only the first matching row is read; with no match the description stays "".
				if (rs.next()) {
					description = rs.getString("summary");
				}
				rs.close();
				stmt.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return description;
	}
}
