/*
 * Builds one region's partner XML feed of sponsored job postings from the Solr index, then gzips
 * it. The constructor opens the output file. search() writes the header, runs a filtered query
 * whose hits come back one at a time through writeSolrJob, then writes the footer and closes the
 * stream, so an instance can build its feed only once. Each result carries a description fetched
 * from db with e-mail addresses masked. For sponsored jobs the link goes to the job page with
 * locanto tracking parameters.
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

public class LocantoSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Raw jobRef values already written. It is a list, so each contains check scans every earlier
	 * entry, and a repeated ref produces only one result element.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected LocantoSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath is joined directly with region, so it needs its own trailing separator; "/out/"
		// and "sg" give "/out/sg-feeds.xml". The stream stays open until writeFooter closes it.
		xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}

	@Override
	public void search() throws IOException {

		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Locanto Region:" + region);
		writeHeader();

		search(true);

		writeFooter();

		// A feed with no results still gets its header and footer before the alert is raised. This
		// includes a region with no valid sponsor site.
		if (count == 0) {
			sendZeroAlert();
		}

		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Locanto Region:" + region);
	}

	/**
	 * Adds Solr filters for region (skipped for "all"), a post-date window of postdate days ending
	 * today, and an OR of the region's valid sponsor sites. The sponsored flag is not read.
	 */
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		boolean performSearch = true;

		// postdate must parse as an integer, otherwise NumberFormatException escapes before any
		// query runs.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		List<String> includedSites = new ArrayList<String>();

		// Only include sponsor sites that are valid for this region
		List<String> validSponsorSites = db.getValidSponsorSites(region);
		for (String site : validSponsorSites) {
			includedSites.add(site);
		}

		// Valid sites a and b give the filter "site:a OR site:b". With no valid sites the query is
		// skipped, not sent without a site filter.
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
		// The stream is closed before compressing so all bytes are on disk. Any later write to fop
		// throws.
		fop.close();
		gzip(xmlFile, xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");

		String location = (String) doc.getFieldValue("location");
		// This local region shadows the field, so the sponsor check and the link use the
		// document's region, not the feed's.
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String jobRef = (String) doc.getFieldValue("jobRef");

		if (!addedJobs.contains(jobRef)) {
			addedJobs.add(jobRef);

			// From here jobRef holds getJobRef's value, so the id element, getOrganicLink and the
			// description lookup receive it rather than the raw Solr ref.
			jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
			String city = "";
			String country = getCountry(region);
			if (location == null) {
				location = "";
			}
			// city was just set to empty, so this branch always runs.
			if (city.isEmpty()) {
				if (!location.equals("Singapore")) {
					// country is used as a regex; if getCountry returned "Malaysia", location
					// "Kuala Lumpur Malaysia" becomes "Kuala Lumpur".
					city = location.replaceAll(country, "").trim();
				} else {
					// City-state: the location itself is the city
					city = location;
				}
			}
			String link = getOrganicLink(jobRef, jobTitle, location);
			// For sponsored jobs the organic link is replaced by a job page link built from
			// getOrigJobRef's value.
			if (db.isValidSponsoredJobs(site, region)) {
				link = "http://www.recruit.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin + "&utm_medium=partner&utm_source=locanto" + "&utm_campaign=sponsored_" + region;
			}
			// The description comes from db, not the Solr document. A null return would throw on
			// the replaceAll below.
			String desc = db.getDescription(jobRef);
			// Mask e-mail addresses in the description
			desc = desc.replaceAll("(?ius)\\b[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+\\b", "*******");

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
		// count rises for every document passed in, including repeated refs skipped above, so
		// totalcount can exceed the number of result elements.
		count++;
	}
}
