/*
 * Builds one XML feed of job ads, grouped by category, and writes it to feeds.xml under the XML
 * path, then gzips it. search writes the header, runs one Solr query per category, and writes the
 * footer. The category and region filters come from db, and each category's keywords become a
 * title query. writeSolrJob adds one AD element per returned document, and reads the olxId that
 * search set for the current category. The output stream opens in the constructor and closes in
 * writeFooter, so each instance produces one feed.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.solnevan.util.DateUtil;
import net.solnevan.util.Logger;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class OLXSearcher extends Searcher {

	/**
	 * OLX category id for the category being searched, set by search before each query and read by
	 * writeSolrJob, so every AD gets its category's id.
	 */
	private Integer olxId = null;
	/**
	 * Feed stream, opened in the constructor and closed by writeFooter; any write after the footer
	 * throws IOException.
	 */
	private FileOutputStream fop = null;

	protected OLXSearcher(String adnetin, String region, String postdate,
			String indexPath, String xmlPath) throws IOException {

		super(adnetin, region, postdate, indexPath, xmlPath);

		// xmlPath is joined directly, so it needs a trailing separator: "/data/" gives
		// "/data/feeds.xml"; opening the stream truncates any existing file.
		this.xmlFile = xmlPath + "feeds.xml";
		fop = new FileOutputStream(xmlFile);

	}

	@Override
	public void search() throws IOException {

		// The header goes first because writeSolrJob appends AD elements to the same stream that
		// writeFooter later closes.
		writeHeader();

		ModifiableSolrParams params = new ModifiableSolrParams();

		if (!"all".equals(region)) {
			params.add("fq", "region:" + region);
		}

		// The date filter is added once, outside the loop, so it applies to every category query;
		// a postdate that isn't an integer throws NumberFormatException here.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		Iterator<Integer> categories = db.getCategories().keySet().iterator();
		while (categories.hasNext()) {

			List<String> includedSites = new ArrayList<String>();

			for (String site : db.getValidSponsorSites(this.region)) {
				includedSites.add(site);
			}

			// The category key is turned into a string for the keyword lookup and parsed back to
			// an Integer for the OLX category lookup.
			String categoryId = categories.next().toString();
			olxId = db.getOlxCategories().get(Integer.parseInt(categoryId));

			List<String> keywords = db.getKeywords().get(categoryId);

			StringBuffer keywordQuery = new StringBuffer();

			// Each keyword is wrapped in parentheses and joined with OR: ["nurse", "care
			// assistant"] becomes "(nurse) OR (care assistant) OR " before the trailing OR is
			// trimmed.
			for (String keyword : keywords) {
				keywordQuery.append("(" + keyword + ") OR ");
			}

			String titleFilter = keywordQuery.toString();

			// A category with no keywords yields an empty filter and is skipped, so no query runs
			// for it.
			if (titleFilter.toString().isEmpty()) {
				continue;
			}

			// drop the trailing " OR "
			if (titleFilter.length() > 4) {
				titleFilter = keywordQuery.substring(0, keywordQuery.length() - 4);
			}

			// set, not add, replaces the previous category's q while the region and date fq values
			// stay.
			params.set("q", "title:(" + titleFilter + ")");

			Logger.log("------------------------------------- Starting for Category at " + new Date() + " " + categoryId + "------------------------------------- ");

			solrSearch(params);

			Logger.log("------------------------------------- Ending for Category at " + new Date() + " " + categoryId + "------------------------------------- ");

		}

		writeFooter();

	}

	@Override
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<ADS>\r\n".getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		fop.write("</ADS>\r\n".getBytes());
		fop.close();

		// The gzip runs after close so that the compressed copy holds the complete document,
		// including the closing ADS tag.
		gzip(xmlFile, xmlFile + ".gz");

	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {

		String title = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");

		String region = (String) doc.getFieldValue("region");

		String site = (String) doc.getFieldValue("site");

		String postDate = String.valueOf(doc.getFieldValue("postDate"));

		String city = "";
		String country = getCountry(region);

		String desc = (String) doc.getFieldValue("description");
		// Sponsored-ness is decided from the document's own site and region, and the same check
		// picks the link below.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));

		if (location == null) {
			location = "";
		}

		// city starts empty, so it is always derived from location; country is used as a regex, so
		// "Leeds UK" with country "UK" gives "Leeds".
		if (city.isEmpty()) {
			city = location.replaceAll(country, "").trim();
		}

		// The organic link is the default; a sponsored site and region replace it with a tracking
		// link that carries adnetin and the region.
		String link = getOrganicLink(jobRef, title, location);

		if (db.isValidSponsoredJobs(site, region)) {
			link = "http://www.jobboard.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin
					+ "&utm_source=" + adnetin + "&utm_medium=partner"
					+ "&utm_campaign=sponsored_" + region;
		}

		fop.write("<AD>\r\n".getBytes());

		fop.write(("<ID>" + jobRef + "</ID>\r\n").getBytes());
		fop.write(("<URL><![CDATA[" + link + "]]></URL>\r\n").getBytes());
		fop.write(("<TITLE><![CDATA[" + stripNonValidXMLCharacters(title)
				+ "]]></TITLE>\r\n").getBytes());
		fop.write(("<DESCRIPTION><![CDATA[" + stripNonValidXMLCharacters(desc)
				+ "]]></DESCRIPTION>\r\n").getBytes());
		fop.write(("<COMPANY><![CDATA["
				+ stripNonValidXMLCharacters((String) doc
						.getFieldValue("company")) + "]]></COMPANY>\r\n")
				.getBytes());
		fop.write(("<LOCATION_CITY><![CDATA["
				+ stripNonValidXMLCharacters(city)
				+ "]]></LOCATION_CITY>\r\n").getBytes());
		fop.write(("<LOCATION_STATE>" + db.getStateAbbr(city)
				+ "</LOCATION_STATE>\r\n").getBytes());
		fop.write(("<LOCATION_COUNTRY><![CDATA["
				+ stripNonValidXMLCharacters(country)
				+ "]]></LOCATION_COUNTRY>\r\n").getBytes());
		fop.write(("<SITE><![CDATA["
				+ stripNonValidXMLCharacters((String) doc
						.getFieldValue("company")) + "]]></SITE>\r\n")
				.getBytes());
		fop.write(("<CATEGORY>" + olxId + "</CATEGORY>\r\n").getBytes());
		// postDate is converted from yyyyMMdd to yyyy-MM-dd form.
		fop.write(("<DATE>"
				+ DateUtil.reFormat(postDate, "yyyyMMdd", "yyyy-MM-dd")
				+ "</DATE>\r\n").getBytes());
		fop.write("</AD>\r\n".getBytes());

	}

}
