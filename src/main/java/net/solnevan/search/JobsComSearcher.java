/*
 * Builds a gzipped XML partner feed for one region in a single search() call: it writes the
 * header, queries Solr, then writes the footer, which closes the stream and gzips the file. The
 * query filters by region, a post-date range, the sponsor sites left after skipping two named
 * ones, and a fixed list of negated sites. writeSolrJob turns each Solr document it receives into
 * a result with a sponsored tracking link and increments count, which feeds totalcount and the
 * zero alert. writeJob writes the same result shape from a Lucene Document's net.solnevan.job
 * fields.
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

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class JobsComSearcher extends Searcher {
	/**
	 * Opened by the constructor and closed in writeFooter, so nothing can be written after the
	 * footer and search() works once per instance.
	 */
	private FileOutputStream fop = null;

	protected JobsComSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// Direct concatenation: xmlPath "/feeds/" with region "sg" writes "/feeds/sg-feeds.xml",
		// later gzipped to "/feeds/sg-feeds.xml.gz"; opening the stream truncates any earlier
		// file.
		this.xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(this.xmlFile);
	}

	@Override
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jobs.com.sg Region:" + region);

		writeHeader();

		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}
		// postdate is inserted verbatim as the range start, so it must already be a bound Solr
		// accepts.
		params.add("fq", "postDate:[" + postdate + " TO " + DateUtil.today() + "]");
		List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			// Every sponsor site is printed to standard output, including the two that are then
			// skipped.
			System.out.println("Site: " + site);
			// ignore certain site
			if (!"headhuntsg".equals(site) && !"amcor_sf".equals(site))
				includedSites.add(site);
		}
		StringBuffer includeSitesQuery = new StringBuffer();
		for (String site : includedSites) {
			if (!includeSitesQuery.toString().isEmpty())
				includeSitesQuery.append(" OR ");
			// The separator is added only after the first clause, so sites a and b give "site:a OR
			// site:b".
			includeSitesQuery.append("site:" + site);
		}
		params.add("fq", includeSitesQuery.toString());
		// These four sites form a separate filter of negated clauses, sent alongside the
		// sponsor-site filter.
		List<String> excludedSites = new ArrayList<String>();
		excludedSites.add("feedrigzone");
		excludedSites.add("hayssg");
		excludedSites.add("hayshk");
		excludedSites.add("feedamericanexpresssg");

		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());
		// With no sponsor site left no query runs, as an empty fq would let every job through.
		if (includedSites.size() > 0)
			solrSearch(params);
		// The footer and alert run even when the search was skipped, so the file is still closed,
		// gzipped and reports totalcount 0.
		writeFooter();
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jobs.com.sg Region:" + region);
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
		// Closing first makes all written bytes part of the file before gzip reads it.
		fop.close();
		gzip(this.xmlFile, this.xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");

		String location = (String) doc.getFieldValue("location");

		// This local shadows the region field, so the country, the city rule and the link follow
		// the document's region.
		String region = (String) doc.getFieldValue("region");
		String city = "";
		String country = getCountry(region);

		String site = (String) doc.getFieldValue("site");
		// getJobRef is given the sponsored check for this site and region, and the link below
		// takes getOrigJobRef of its result.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));

		if (location == null)
			location = "";
		// Singapore and Hong Kong keep the full location as city
		if (region.equals("sg") || region.equals("hk")) {
			city = location;
		} else {
			// Elsewhere the country is removed as a regex and the rest trimmed: "Sydney Australia"
			// with country "Australia" gives "Sydney".
			city = location.replaceAll(country, "").trim();
		}
		// Every result gets the sponsored tracking link with an empty location parameter, and
		// adnetin is reused as utm_source.
		String link = "http://www.solnevan.net/job.html?jobRef=" + getOrigJobRef(jobRef)
				+ "&location=&region=" + region + "&adnetin=" + adnetin;
		link = link + "&utm_source=" + adnetin + "&utm_medium=partner&utm_campaign=sponsored_" + region;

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
		// There is no duplicate check here, so a jobRef received twice is written twice and
		// counted twice.
		count++;
	}

	/**
	 * Writes one result from a Lucene Document's net.solnevan.job fields, adding a jobSource
	 * element that repeats the company. It leaves count unchanged.
	 */
	protected void writeJob(Document doc) throws IOException {
		String jobRef = doc.get("net.solnevan.job.jobRef");
		String jobTitle = doc.get("net.solnevan.job.jobTitle");

		String location = doc.get("net.solnevan.job.jobLocation");

		String region = doc.get("net.solnevan.job.region");
		String city = "";
		String country = getCountry(region);

		// city starts from the plain location field; the country-stripped jobLocation is used only
		// when that field is empty.
		city = doc.get("location");
		if (location == null)
			location = "";
		if (city.isEmpty()) {
			// streamline any regions
			city = location.replaceAll(country, "").trim();
		}
		String link = "http://www.solnevan.net/job.html?jobRef=" + getOrigJobRef(jobRef)
				+ "&location=&region=" + region + "&adnetin=" + adnetin;
		link = link + "&utm_source=" + adnetin + "&utm_medium=partner&utm_campaign=sponsored_" + region;

		String desc = doc.get("net.solnevan.job.jobDesc");

		fop.write("<result>\r\n".getBytes());
		fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
		fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
		fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></company>\r\n").getBytes());
		// jobSource repeats the company value exactly.
		fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></jobSource>\r\n").getBytes());
		fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
		fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		fop.write(("<postDate>" + doc.get("net.solnevan.job.postDate") + "</postDate>\r\n").getBytes());
		fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
		fop.write("</result>\r\n".getBytes());
		return;
	}
}
