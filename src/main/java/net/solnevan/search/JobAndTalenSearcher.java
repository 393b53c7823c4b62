/*
 * Writes an XML response file of job results from a Solr index, then a gzipped copy of it. There
 * are two entry points. search() uses the instance's region and postdate, excludes listed sites,
 * logs its start and end, and alerts when nothing was found. search(sites, region, postdate) keeps
 * only the given sites plus the region's sponsor sites from db, and skips the query when that list
 * is empty. Both write the header, query through the inherited solrSearch, where writeSolrJob adds
 * each result and bumps count, and write the footer. The footer closes the stream, so each
 * instance can run one search only.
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

public class JobAndTalenSearcher extends Searcher {
	private FileOutputStream fop = null;

	protected JobAndTalenSearcher(String adnetin, String region,
			String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// Concatenated like the tech feed, e.g. "/feeds/" and region "sg" give
		// "/feeds/sg-feeds.xml"; writeFooter also writes "/feeds/sg-feeds.xml.gz".
		this.xmlFile = xmlPath + region + "-feeds.xml";
		this.fop = new FileOutputStream(this.xmlFile);
	}

	public void search() throws IOException {

		Logger.log(Calendar.getInstance().getTime()
				+ " Start Partnerfeed: jobandtalent Region:" + region);

		writeHeader();
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");

		if (!"all".equals(this.region)) {
			params.add("fq", "region:" + this.region);
		}

		// postdate must parse as an integer; e.g. "3" covers three days ago through today.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(this.postdate)) + " TO "
				+ DateUtil.today() + "]");

		List<String> excludedSites = new ArrayList<String>();

		excludedSites.add("feedbeyondjobs");
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty()) {
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());

		params.add("q", "*:*");

		solrSearch(params);

		writeFooter();

		if (this.count == 0)
			sendZeroAlert();

		Logger.log(Calendar.getInstance().getTime()
				+ " End Partnerfeed: jobandtalent Region:" + region);
	}

	/**
	 * The filters use the region and postdate arguments, but writeHeader still writes this.region
	 * and this.postdate. This overload does no logging and sends no zero alert.
	 */
	public void search(String[] sites, String region, String postdate)
			throws IOException {
		writeHeader();
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO "
				+ DateUtil.today() + "]");

		List<String> includedSites = new ArrayList<String>();
		for (String site : sites) {
			includedSites.add(site);
		}

		// The region's sponsor sites are always added, so an empty sites array still searches
		// them.
		for (String site : this.db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		// When both lists are empty, no query runs and the file gets only the header and a footer
		// with the current count.
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty()) {
					includeSitesQuery.append(" OR ");
				}
				// e.g. sites {"a","b"} give the filter "site:a OR site:b".
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());

			solrSearch(params);
		}

		writeFooter();
	}

	protected void writeHeader() throws IOException {
		this.fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				.getBytes());
		this.fop.write("<response>\r\n".getBytes());
		this.fop.write(("<region>" + this.region + "</region>\r\n").getBytes());
		this.fop.write(("<postDatePeriod>" + this.postdate + "</postDatePeriod>\r\n").getBytes());
		// Date.toString writes the JVM default zone format, unlike the GMT stamps of the RSS feed.
		this.fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}

	protected void writeFooter() throws IOException {
		this.fop.write(("<totalcount>" + this.count + "</totalcount>\r\n").getBytes());
		this.fop.write("</response>\r\n".getBytes());
		this.fop.close();
		// The gzip runs after close, so the compressed copy holds the complete file.
		gzip(this.xmlFile, this.xmlFile + ".gz");
	}

	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");

		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"),
				this.db.isValidSponsoredJobs(site, region));

		String city = "";
		String country = getCountry(region);

		if (location == null) {
			location = "";
		}
		if (city.isEmpty()) {
			city = location.replaceAll(country, "").trim();
		}

		String category = (String) doc.getFieldValue("category");
		// Any category not matched exactly by isValidCategory is dropped, and its element is left
		// out below.
		if (!isValidCategory(category)) {
			category = null;
		}
		String type = (String) doc.getFieldValue("type");

		long salary = 0L;
		if (doc.getFieldValue("salary") != null) {
			// salary must be stored as a Long; any other type makes this cast throw
			// ClassCastException.
			salary = (Long) doc.getFieldValue("salary");
		}

		String link = "http://www.jobboard.example/job.html?jobRef=" + getOrigJobRef(jobRef)
				+ "&region=" + region + "&adnetin=" + this.adnetin
				+ "&utm_medium=partner&utm_source=jobandtalent";
		// Only the au and sg regions get a sponsored campaign, whatever db says; a document with
		// no region throws NullPointerException here.
		if ((region.equals("au")) || (region.equals("sg"))) {
			link = link + "&utm_campaign=sponsored_" + region;
		} else {
			link = link + "&utm_campaign=organic_" + region;
		}
		String desc = (String) doc.getFieldValue("description");

		this.fop.write("<result>\r\n".getBytes());

		// id is the value returned by getJobRef, not the raw jobRef field.
		this.fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());

		// Text fields go through stripNonValidXMLCharacters; link and postDate are written as they
		// are.
		this.fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());

		this.fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String)doc.getFieldValue("company"))
				+ "]]></company>\r\n").getBytes());
		this.fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String)doc.getFieldValue("source"))
				+ "]]></jobSource>\r\n").getBytes());
		this.fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());

		this.fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());

		if (category != null) {
			this.fop.write(("<category><![CDATA[" + stripNonValidXMLCharacters(category) + "]]></category>\r\n").getBytes());
		}

		if (type != null) {
			this.fop.write(("<type><![CDATA[" + stripNonValidXMLCharacters(type) + "]]></type>\r\n").getBytes());
		}

		// Salaries of 100 or less are omitted, including the 0 used when the field is missing;
		// e.g. 100 is left out and 101 is written.
		if (salary > 100L) {
			this.fop.write(("<salary><![CDATA[" + salary + "]]></salary>\r\n").getBytes());
		}

		this.fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());

		this.fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());

		this.fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

		this.fop.write("</result>\r\n".getBytes());
		this.count += 1;
	}

	/**
	 * Case-sensitive exact match against a fixed list of names; null or any other text returns
	 * false, e.g. "Retail" passes but "retail" and "Retail " fail.
	 */
	public static boolean isValidCategory(String cat) {
		if (cat == null) {
			return false;
		}
		if (cat.equals("Accounting")) {
			return true;
		}
		if (cat.equals("Administrative and Clerical")) {
			return true;
		}
		if (cat.equals("Advertising and Public Relations")) {
			return true;
		}
		if (cat.equals("Arts and Entertainment and Publishing")) {
			return true;
		}
		if (cat.equals("Banking and Financial Services")) {
			return true;
		}
		if (cat.equals("Construction and Facilities")) {
			return true;
		}
		if (cat.equals("Creative and Design")) {
			return true;
		}
		if (cat.equals("Customer Service and Call Centre")) {
			return true;
		}
		if (cat.equals("Education and Training")) {
			return true;
		}
		if (cat.equals("Energy")) {
			return true;
		}
		if (cat.equals("Engineering and Architecture")) {
			return true;
		}
		if (cat.equals("Government and Military")) {
			return true;
		}
		if (cat.equals("Healthcare")) {
			return true;
		}
		if (cat.equals("Hospitality and Travel")) {
			return true;
		}
		if (cat.equals("Human Resources")) {
			return true;
		}
		if (cat.equals("Information Technology")) {
			return true;
		}
		if (cat.equals("Insurance")) {
			return true;
		}
		if (cat.equals("Internet and New Media")) {
			return true;
		}
		if (cat.equals("Law Enforcement and Security")) {
			return true;
		}
		if (cat.equals("Legal")) {
			return true;
		}
		if (cat.equals("Management Consulting")) {
			return true;
		}
		if (cat.equals("Manufacturing and Operations")) {
			return true;
		}
		if (cat.equals("Marketing")) {
			return true;
		}
		if (cat.equals("Non-Profit and Volunteer")) {
			return true;
		}
		if (cat.equals("Pharmaceutical and Biotech")) {
			return true;
		}
		if (cat.equals("Real Estate")) {
			return true;
		}
		if (cat.equals("Restaurant and Food Service")) {
			return true;
		}
		if (cat.equals("Retail")) {
			return true;
		}
		if (cat.equals("Sales")) {
			return true;
		}
		if (cat.equals("Science and Agriculture")) {
			return true;
		}
		if (cat.equals("Security and Protective")) {
			return true;
		}
		if (cat.equals("Telecommunications")) {
			return true;
		}
		if (cat.equals("Transportation and Logistics")) {
			return true;
		}
		if (cat.equals("Merchandiser")) {
			return true;
		}
		return false;
	}
}
