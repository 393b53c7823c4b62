/*
 * Builds a per-region XML feed of jobs from a fixed set of feed sites plus the region's sponsor
 * sites, then gzips it. search runs a single Solr query filtered by region, post date and site,
 * between writeHeader and writeFooter. writeSolrJob writes one result element per document and
 * increments count, which the footer reports as totalcount. writeJob writes the same element from
 * a Lucene Document. The stream is opened in the constructor and closed in writeFooter, so each
 * instance writes one feed.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.solnevan.util.DateUtil;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SEMSearcher extends Searcher {

	/**
	 * Feed stream shared by the header, footer and both job writers; closed in writeFooter.
	 */
	private FileOutputStream fop = null;

	protected SEMSearcher(String adnetin, String region, String postdate,
			String indexPath, String xmlPath) throws IOException {

		super(adnetin, region, postdate, indexPath, xmlPath);

		// The file name is prefixed with the region, so "uk" under "/data/" gives
		// "/data/uk-feeds.xml"; regions therefore get separate files.
		this.xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);

	}

	@Override
	public void search() throws IOException {

		// Fixed feed sites that are always included; search(String[], ...) then adds the region's
		// sponsor sites.
		String[] sites = { "feedsalestarget", "feedcareerstructure",
				"feedcaterer", "feedcwjobs",
				"feedretailchoice", "feedtotaljobs", "feedfish4jobs", "feedtheitjobboarduk" };

		search(sites, region, postdate);

	}

	/**
	 * Uses the region and postdate passed in for the filters, while writeHeader prints the
	 * instance's region and postdate fields.
	 */
	public void search(String[] sites, String region, String postdate)
			throws IOException {

		writeHeader();

		ModifiableSolrParams params = new ModifiableSolrParams();
		// Match-all query, so only the fq filters narrow the results.
		params.set("q", "*:*");

		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		List<String> includedSites = new ArrayList<String>();

		for (String site : sites) {
			includedSites.add(site);
		}

		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}

		// With no sites at all, no query runs and the feed holds only a header and a footer with
		// the current count.
		if (includedSites.size() > 0) {

			StringBuffer includeSitesQuery = new StringBuffer();

			// Builds "site:a OR site:b" by adding OR before every site except the first, so the
			// site fq has no trailing OR.
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append("site:" + site);
			}

			params.add("fq", includeSitesQuery.toString());
			System.out.println(params);
			solrSearch(params);

		}

		writeFooter();

	}

	@Override
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<response>\r\n".getBytes());
		fop.write(("<region>" + this.region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + this.postdate + "</postDatePeriod>\r\n")
				.getBytes());
		fop.write(("<buildDate>" + (new Date()) + "</buildDate>\r\n").getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		// count is incremented by writeSolrJob, so totalcount is the number of result elements
		// written through that method.
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		fop.close();

		// Compression happens after close so the gzip holds the finished document.
		gzip(xmlFile, xmlFile + ".gz");

	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {

		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String city = "";
		String country = getCountry(region);
		String site = (String) doc.getFieldValue("site");
		// getJobRef receives the sponsorship flag for this document's site and region; the link
		// below uses getOrigJobRef on the result.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));

		if (location == null)
		{
			location = "";
		}

		if (city.isEmpty())
		{
			// city is always derived here because it starts empty; country is treated as a regex
			// and removed from location, then the result is trimmed.
			city = location.replaceAll(country, "").trim();
		}

		// Every link uses the sponsored tracking form, with adnetin as utm_source and the region
		// in the campaign, whatever the site.
		String link = "http://www.jobboard.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region
					+ "&adnetin=" + adnetin;

		link += "&utm_source=" + adnetin + "&utm_medium=partner"
					+ "&utm_campaign=sponsored_" + region;

		String desc = (String) doc.getFieldValue("description");

		fop.write("<result>\r\n".getBytes());
		fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
		fop.write(("<title><![CDATA[" +  stripNonValidXMLCharacters(jobTitle)
							+ "]]></title>\r\n").getBytes());
		fop.write(("<company><![CDATA["
				+ stripNonValidXMLCharacters((String) doc
						.getFieldValue("company")) + "]]></company>\r\n")
				.getBytes());
		fop.write(("<jobSource><![CDATA["
				+ stripNonValidXMLCharacters((String) doc
						.getFieldValue("company")) + "]]></jobSource>\r\n")
				.getBytes());
		fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city)
				+ "]]></city>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country)
				+ "]]></country>\r\n").getBytes());
		fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		fop.write(("<postDate>"
				+ String.valueOf(doc.getFieldValue("postDate"))
				+ "</postDate>\r\n").getBytes());
		fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc)
							+ "]]></summary>\r\n").getBytes());
		fop.write("</result>\r\n".getBytes());

		// Counted once per written result, so the footer's totalcount matches the result elements
		// written by this method.
		count++;

	}

	/**
	 * Writes the same result element from a Lucene Document, reading its net.solnevan.job.* fields.
	 */
	protected void writeJob(Document doc) throws IOException {

		String jobRef = doc.get("net.solnevan.job.jobRef");
		String jobTitle = doc.get("net.solnevan.job.jobTitle");
		String location = doc.get("net.solnevan.job.jobLocation");
		String region = doc.get("net.solnevan.job.region");
		String city = "";
		String country = getCountry(region);

		// The plain "location" field is preferred as the city; when it is missing or empty, the
		// city is derived from jobLocation minus the country.
		city = doc.get("location");

		if (location == null)
		{
			location = "";
		}

		if (city == null || city.isEmpty())
		{
			city = location.replaceAll(country, "").trim();
		}

		String link = "http://www.jobboard.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&location=&region="
					+ region + "&adnetin=" + adnetin;

		// Here adnetin fills utm_source, utm_medium and utm_campaign alike, and the link carries
		// an empty location parameter.
		link += "&utm_source=" + adnetin + "&utm_medium=" + adnetin
					+ "&utm_campaign=" + adnetin;

		String desc = doc.get("net.solnevan.job.jobDesc");

		fop.write("<result>\r\n".getBytes());
		fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
		fop.write(("<title><![CDATA[" +  stripNonValidXMLCharacters(jobTitle)
						+ "]]></title>\r\n").getBytes());
		fop.write(("<company><![CDATA["
				+ stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></company>\r\n")
				.getBytes());
		fop.write(("<jobSource><![CDATA["
				+ stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></jobSource>\r\n")
				.getBytes());
		fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city)
				+ "]]></city>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country)
				+ "]]></country>\r\n").getBytes());
		fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		fop.write(("<postDate>" + doc.get("net.solnevan.job.postDate")
				+ "</postDate>\r\n").getBytes());
		fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc)
						+ "]]></summary>\r\n").getBytes());
		// This method does not increment count, so the results it writes are not included in
		// totalcount.
		fop.write("</result>\r\n".getBytes());

	}

}
