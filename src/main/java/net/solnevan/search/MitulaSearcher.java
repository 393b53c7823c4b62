/*
 * Builds one region's partner XML feed of sponsored job postings from the Solr index, then gzips
 * it. The constructor opens the output file. search() writes the header, runs a filtered query
 * whose hits arrive one at a time through writeSolrJob, then writes the footer and closes the
 * stream, so each instance produces its feed once. Two fixed sites are excluded from the query.
 * The summary is the Solr document's own description field, and sponsored jobs link to the job
 * page with mitula tracking parameters.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.solnevan.util.DateUtil;
import net.solnevan.util.Logger;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class MitulaSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Raw jobRef values already written, checked by linear scan. A ref seen again yields no second
	 * result element.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected MitulaSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath is concatenated directly with region, so "/out/" and "sg" give
		// "/out/sg-feeds.xml". The file stays open until writeFooter.
		xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}

	@Override
	public void search() throws IOException {

		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Mitula Region:" + region);
		writeHeader();

		search(true);

		writeFooter();

		// An empty feed, including one with no valid sponsor site for the region, is still
		// complete XML before this alert.
		if (count == 0) {
			sendZeroAlert();
		}

		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Mitula Region:" + region);
	}

	/**
	 * Filters by region unless it is "all", by post date within the last postdate days, and by the
	 * region's valid sponsor sites. The sponsored argument is not used.
	 */
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		boolean performSearch = true;

		// postdate must be an integer string or NumberFormatException is thrown here.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		List<String> includedSites = new ArrayList<String>();

		// Only include sponsor sites that are valid for this region
		List<String> validSponsorSites = db.getValidSponsorSites(region);
		for (String site : validSponsorSites) {
			includedSites.add(site);
		}
		// With valid sites a and b the filter is "site:a OR site:b". With none, the query is
		// skipped entirely.
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty()) {
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		} else {
			performSearch = false;
		}

		List<String> excludedSites = new ArrayList<String>();

		// Exclude list of sites manually
		excludedSites.add("st701sg");
		excludedSites.add("feedregionup");

		StringBuffer excludeSitesQuery = new StringBuffer();

		// Each listed site becomes "-site:name", joined with " OR "; the listed sites give
		// "-site:st701sg OR -site:feedregionup".
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty()) {
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}

		// This filter is added whether or not the search runs, and only affects a query that is
		// actually sent.
		params.add("fq", excludeSitesQuery.toString());
		if (performSearch) {
			solrSearch(params);
		}
	}

	@Override
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<response>\r\n".getBytes());
		fop.write(("<region>" + region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
		fop.write(("<buildDate>" + (new Date()) + "</buildDate>\r\n").getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		// Closing first flushes the XML to disk before gzip reads it. Later writes to fop throw.
		fop.close();
		gzip(xmlFile, xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");

		String location = (String) doc.getFieldValue("location");
		// Shadows the field, so the sponsor check and the link use the document's region.
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String jobRef = (String) doc.getFieldValue("jobRef");

		if (!addedJobs.contains(jobRef)) {
			addedJobs.add(jobRef);

			// jobRef now holds getJobRef's value, which the id element and getOrganicLink receive.
			jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
			String city = "";
			String country = getCountry(region);
			if (location == null) {
				location = "";
			}
			if (city.isEmpty()) {
				// city is always empty at this point. Country is treated as a regex and removed
				// from location, then trimmed; location "Kuala Lumpur Malaysia" with country
				// "Malaysia" gives "Kuala Lumpur".
				city = location.replaceAll(country, "").trim();
			}
			String link = getOrganicLink(jobRef, jobTitle, location);
			// For sponsored jobs the organic link is replaced by a direct job page link using
			// getOrigJobRef's value.
			if (db.isValidSponsoredJobs(site, region)) {
				link = "http://www.recruit.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin + "&utm_medium=partner&utm_source=mitula" + "&utm_campaign=sponsored_" + region;
			}
			// Taken from the Solr document unchanged, with no e-mail masking.
			String desc = (String) doc.getFieldValue("description");

			fop.write("<result>\r\n".getBytes());
			fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
			fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
			fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
			fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
			fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
			fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
			fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
			fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
			fop.write("</result>\r\n".getBytes());

		}
		// Incremented for every document, including skipped repeats, so totalcount can be larger
		// than the number of result elements.
		count++;
	}
}
