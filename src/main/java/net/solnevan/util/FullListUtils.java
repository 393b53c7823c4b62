/*
 * Returns two fixed name lists, an array of feed names and a set of whitelist entries. Each call
 * builds a fresh array or HashSet, so a caller may change its copy without affecting later calls.
 */
package net.solnevan.util;

import java.util.HashSet;
import java.util.Set;

public class FullListUtils {
	
	public static String[] getUkSponsoredSites(){
		String[] sites = {
				"feedsalestarget"
				,"feedcareerstructure"
				,"feedcaterer"
				,"feedcwjobs"
				,"feedretailchoice"
				,"feedtotaljobs"
				,"feedfish4jobs"
				,"feedtheitjobboarduk"
				,"feedexperteeruk"
		};
		return sites;
	}
	
	
	public static Set<String> getPermalinkWhitelist(){
		Set<String> whitelist = new HashSet<String>();
		// HashSet lookups compare whole strings, so "*_pageup" matches only that exact text unless
		// the caller applies its own wildcard logic.
		whitelist.add("*_pageup");
		whitelist.add("*_taleo");
		whitelist.add("*_brassring");
		whitelist.add("*_jobs2web");
		whitelist.add("*_igrasp");
		whitelist.add("*_turborecruit");
		whitelist.add("*_jn");
		whitelist.add("*_broadbean");
		whitelist.add("*_worldmanager");
		whitelist.add("*_mercury");
		whitelist.add("*_jxt");
		whitelist.add("*_cvmail");
		whitelist.add("*_bigredsky");
		whitelist.add("tdbank");
		whitelist.add("deloitte");
		whitelist.add("cisco");
		whitelist.add("amazon");
		whitelist.add("microsoft");
		whitelist.add("apple");
		whitelist.add("ibm");
		whitelist.add("morganstanley");
		whitelist.add("bnpparibas");
		whitelist.add("barcapsint");
		whitelist.add("talent2au");
		whitelist.add("marriott");
		whitelist.add("hsbccn");
		whitelist.add("lmvh");
		whitelist.add("vmware");
		whitelist.add("dbs");
		whitelist.add("goldmansachs");
		
		return whitelist;
		
	}
	
}
