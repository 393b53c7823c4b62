/*
 * Writes a gzipped XML feed of sponsored jobs for a single region. The constructor creates the
 * file. search() writes the header, issues one Solr query filtered by region, post-date range and
 * the region's sponsor sites, then writes the footer, which closes the stream and gzips the
 * result. Each document handed to writeSolrJob becomes one result element unless its reference was
 * already seen. count ends up in totalcount, and a zero count raises the alert.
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

public class JobomasSearcher extends Searcher {
	/**
	 * Single-use stream: writeFooter closes it, so nothing can be written after the footer.
	 */
	private FileOutputStream fop = null;
	/**
	 * Raw jobRef values seen so far; lookup is a linear scan of this list.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected JobomasSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath is joined directly: "/feeds/" with region "hk" yields "/feeds/hk-feeds.xml" and
		// then "/feeds/hk-feeds.xml.gz".
		this.xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(this.xmlFile);
	}

	@Override
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jobomas Region:" + region);

		writeHeader();

		search(true);

		// Footer and alert run even when no query ran, so the feed stays well-formed with
		// totalcount 0.
		writeFooter();
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jobomas Region:" + region);
	}

	/**
	 * Builds the region, date and sponsor-site filters; an empty sponsor list skips the query
	 * entirely.
	 */
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region))
			params.add("fq", "region:" + region);
		boolean performSearch = true;
		// postdate is parsed as a day count, so "14" filters from daysAgo(14) through today; a
		// non-number throws.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO "
				+ DateUtil.today() + "]");
		List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		} else {
			// Without a site filter, the query would export every job in the date window.
			performSearch = false;
		}
		if (performSearch)
			solrSearch(params);
	}

	@Override
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<response>\r\n".getBytes());
		fop.write(("<region>" + region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
		fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		// The stream is closed first so gzip reads a complete file.
		fop.close();
		gzip(this.xmlFile, this.xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		// Shadows the field; country lookup and the sponsored link follow the document's region.
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String jobRef = (String) doc.getFieldValue("jobRef");
		// each job is written only once
		if (!addedJobs.contains(jobRef)) {
			// Deduplication keys on the reference as stored, before getJobRef changes it.
			addedJobs.add(jobRef);
			jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
			String city = "";
			String country = getCountry(region);
			if (location == null)
				location = "";
			if (city.isEmpty()) {
				// The country is removed as a regex and the rest trimmed: "Lima Peru" with country
				// "Peru" gives "Lima".
				city = location.replaceAll(country, "").trim();
			}
			String link = getOrganicLink(jobRef, jobTitle, location);
			// Only sponsored site and region pairs replace the organic link with the tracked link
			// built from getOrigJobRef.
			if (db.isValidSponsoredJobs(site, region)) {

				link = "http://www.solnevan.net/job.html?jobRef=" + getOrigJobRef(jobRef)
						+ "&region=" + region + "&adnetin=" + adnetin
						+ "&utm_medium=partner&utm_source=jobomas&utm_campaign=sponsored_" + region;

			}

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

		// Incremented for duplicates as well, so totalcount can exceed the number of results
		// written.
		count++;
	}
}
