/*
 * Builds one region's partner XML feed of sponsored job postings from the Solr index, then gzips
 * it. The constructor opens the output file. search() writes the header, runs a filtered query
 * whose hits arrive one at a time through writeSolrJob, then writes the footer and closes the
 * stream, so each instance builds its feed once. One company name is excluded twice: as a negative
 * filter in the query and by a case-insensitive check per document. Each written result also
 * repeats the company as jobSource, and sponsored jobs link to the job page with myjobhelper
 * tracking.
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

public class MyJobhelperSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Raw jobRef values already written, scanned linearly on every document. Repeats produce no
	 * second result element.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected MyJobhelperSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath and region are concatenated with no separator added, e.g. "/out/" and "sg" give
		// "/out/sg-feeds.xml". The file stays open until writeFooter.
		xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}

	@Override
	public void search() throws IOException {

		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: MyJobhelper Region:" + region);
		writeHeader();

		search(true);

		writeFooter();

		// An empty feed, including a region with no valid sponsor site, is still written in full
		// before this alert fires.
		if (count == 0) {
			sendZeroAlert();
		}

		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: MyJobhelper Region:" + region);
	}

	/**
	 * Filters by region unless it is "all", by a post-date window of postdate days ending today,
	 * by the region's valid sponsor sites, and by excluded company. The sponsored flag is not
	 * read.
	 */
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		boolean performSearch = true;

		// A non-integer postdate throws NumberFormatException before any query.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		List<String> includedSites = new ArrayList<String>();

		// Only include sponsor sites that are valid for this region
		List<String> validSponsorSites = db.getValidSponsorSites(region);
		for (String site : validSponsorSites) {
			includedSites.add(site);
		}

		// Sites a and b give "site:a OR site:b". With none, no query is sent.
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

		// Added even when the search is skipped, where it has no effect.
		params.add("fq", "-company:(Uber)");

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
		// Closing before gzip ensures the whole file is written first. Any later write to fop
		// throws.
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
		String company = (String) doc.getFieldValue("company");
		// A null company becomes empty, so the equalsIgnoreCase check below never sees null.
		if(company==null || "".equals(company)){
			company="";
		}
		// Matches the same company as the query filter but in any letter case, so variants the
		// filter may let through are still dropped.
		if(! ("Uber".equalsIgnoreCase(company)) ){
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
				// city is always empty here. Country is removed from location as a regex and the
				// rest trimmed; "Kuala Lumpur Malaysia" with country "Malaysia" gives "Kuala
				// Lumpur".
				city = location.replaceAll(country, "").trim();
			}
			String link = getOrganicLink(jobRef, jobTitle, location);
			if (db.isValidSponsoredJobs(site, region)) {
				link = "http://www.recruit.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin + "&utm_medium=partner&utm_source=myjobhelper" + "&utm_campaign=sponsored_" + region;
			}
			String desc = (String) doc.getFieldValue("description");

			fop.write("<result>\r\n".getBytes());
			fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
			fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
			// Re-reads the field instead of using the local company, so a missing company reaches
			// stripNonValidXMLCharacters as null.
			fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters( (String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
			fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters( (String) doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());
			fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
			fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
			fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
			// String.valueOf writes "null" when the document has no postDate.
			fop.write(("<postDate>" + String.valueOf(doc.getFieldValue("postDate")) + "</postDate>\r\n").getBytes());
			fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
			fop.write("</result>\r\n".getBytes());

			// Counted only for written results, so totalcount matches the number of result
			// elements.
			count++;
		}
		}
	}

}
