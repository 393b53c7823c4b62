/*
 * Builds the excluded-site list once, in the static initializer when the class loads; the final
 * field fixes the reference, but the ArrayList behind it stays modifiable.
 */
package net.solnevan.util;

import java.util.ArrayList;
import java.util.List;

public class GlobalConstants {

	/**
	 * Sites that are excluded.
	 */
	public static final List<String> excludedSites;

	static {
		List<String> list = new ArrayList<String>();
		list.add("headhuntsg");
		list.add("feedexpatcareers");
		list.add("waveau");
		list.add("feedjobflexau");
		list.add("feedoilandgas");
		list.add("feedcareersma");
		list.add("feedjobs2websponsored");
		list.add("jobscentralmy");
		list.add("feedcareersma");
		list.add("feedcvlibraryuk");
		list.add("feedbeheer");
		list.add("feedjobscentralsg");
		excludedSites = list;
	}

}
