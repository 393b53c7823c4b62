/*
 * Builds an XML feed of sponsored jobs for one region and gzips it. The constructor opens the
 * output file. search() then writes the header, runs one Solr query limited by region, post-date
 * window and sponsor sites, and writes the footer, which closes the stream and compresses the
 * file. writeSolrJob turns each document it receives into a result element, and addedJobs skips
 * repeated references. The inherited count fills totalcount and, at zero, sends the alert.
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

public class JobdiagnosisSearcher extends Searcher {
	/**
	 * Opened in the constructor and closed by writeFooter, so a second search() on the same
	 * instance would write to a closed stream.
	 */
	private FileOutputStream fop = null;
	/**
	 * Holds raw jobRef values already written; the contains check scans the whole list for every
	 * document.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected JobdiagnosisSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// Plain concatenation, so xmlPath needs its trailing separator: "/feeds/" and "sg" give
		// "/feeds/sg-feeds.xml", later "/feeds/sg-feeds.xml.gz".
		this.xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(this.xmlFile);
	}

	@Override
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jobdiagnosis Region:" + region);

		// The header must come before any result, and the footer must come last because it closes
		// the stream.
		writeHeader();

		search(true);

		writeFooter();
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jobdiagnosis Region:" + region);
	}

	/**
	 * With no sponsor sites for the region the query is not run, and the feed holds only header
	 * and footer.
	 */
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region))
			params.add("fq", "region:" + region);
		boolean performSearch = true;
		// postdate must parse as an integer or NumberFormatException ends the run; "7" gives
		// daysAgo(7) TO today.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO "
				+ DateUtil.today() + "]");
		List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				// The separator is added only after a first clause, so sites a and b give "site:a
				// OR site:b".
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		} else {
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
		// Closing before gzip puts every written byte in the file before it is compressed.
		fop.close();
		gzip(this.xmlFile, this.xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		// This local shadows the region field, so the country and the sponsored link use the job's
		// own region.
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String jobRef = (String) doc.getFieldValue("jobRef");
		// each job is written only once
		if (!addedJobs.contains(jobRef)) {
			// The raw reference is recorded before getJobRef rewrites it for output.
			addedJobs.add(jobRef);
			jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
			String city = "";
			String country = getCountry(region);
			if (location == null)
				location = "";
			if (city.isEmpty()) {
				// replaceAll reads the country as a regex; "Kuala Lumpur Malaysia" with country
				// "Malaysia" leaves "Kuala Lumpur".
				city = location.replaceAll(country, "").trim();
			}
			String link = getOrganicLink(jobRef, jobTitle, location);
			if (db.isValidSponsoredJobs(site, region)) {

				link = "http://www.solnevan.net/job.html?jobRef=" + getOrigJobRef(jobRef)
						+ "&region=" + region + "&adnetin=" + adnetin
						+ "&utm_medium=partner&utm_source=jobdiagnosis&utm_campaign=sponsored_" + region;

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

		// Runs for repeated jobRefs too, so totalcount counts documents received, not results
		// written.
		count++;
	}
}
