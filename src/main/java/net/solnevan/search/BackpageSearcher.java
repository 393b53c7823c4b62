/*
 * Writes an RSS 2.0 XML feed with a partner namespace for one region, then gzips it. The
 * constructor opens the output file. search writes the header, runs Solr title-keyword queries,
 * and finishes with writeFooter, which closes and compresses the file. For three fixed regions,
 * each mapped category gets one query. For every other region, each mapped category is queried
 * once per city. writeSolrJob appends one item per document it receives. It reads the bpId and
 * bpSite fields that the search loop sets, so both must hold the current values before each
 * solrSearch call.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.solnevan.util.DateUtil;
import net.solnevan.util.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class BackpageSearcher extends Searcher {
	/**
	 * Partner category id for the category being searched right now. writeSolrJob copies it into
	 * each item's category element.
	 */
	private String bpId = null;
	/**
	 * Host name written into each item's site element. It is fixed for the three special regions
	 * and comes from the city map for all other regions.
	 */
	private String bpSite = null;
	/**
	 * Opened by the constructor and closed by writeFooter, so an instance produces one feed file.
	 */
	private FileOutputStream fop = null;

	protected BackpageSearcher(String adnetin, String region, String postdate,
			String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);

		// The path is joined by plain concatenation. For example, xmlPath "/out/" and region "sg"
		// give "/out/sg_feeds.xml", so xmlPath needs a trailing separator.
		xmlFile = xmlPath + region + "_feeds.xml";

		// Creating the stream truncates any existing file at construction time, before search
		// runs.
		fop = new FileOutputStream(xmlFile);
	}

	public void search() throws java.io.IOException {
		writeHeader();

		Logger.log(Calendar.getInstance().getTime()
				+ " Strat Partnerfeed: backpage Region:" + region);

		ModifiableSolrParams params = new ModifiableSolrParams();

		// The region "all" adds no region filter, so documents from every region match.
		if (!"all".equals(region))
			params.add("fq", "region:" + region);

		// postdate is parsed as a number of days. A non-numeric value throws NumberFormatException
		// before any query runs.
		params.add("fq",
				"postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate))
						+ " TO " + DateUtil.today() + "]");

		// Only these three regions get a fixed site. The else branch below takes bpSite from the
		// per-city map instead.
		if (region.equals("mly")) {
			bpSite = "malaysia.backpage.com";
		} else if (region.equals("hk")) {
			bpSite = "hongkong.backpage.com";
		} else if (region.equals("sg")) {
			bpSite = "singapore.backpage.com";
		}

		// These regions query by category alone. They share one params object, so each iteration
		// replaces q.
		if (region.equals("mly") || region.equals("hk")
				|| region.equals("sg")) {
			Iterator<Integer> iterator = db.getCategories().keySet().iterator();
			while (iterator.hasNext()) {
				String categoryId = iterator.next().toString();
				// A category with no partner mapping is skipped, and no query runs for it.
				bpId = db.getBackpageCategories().get(
						Integer.parseInt(categoryId));

				if (bpId == null)
					continue;

				// The keyword map is keyed by the category id as a string. A list must exist for
				// every mapped category, or size() fails.
				List<String> keywords = db.getKeywords().get(categoryId);
				if (keywords.size() == 0) {
					System.out.println("Zero sized keywords!!!");
					continue;
				}

				// Example: keywords "sales" and "retail" build "(sales) OR (retail) OR ". Dropping
				// the last four characters, " OR ", leaves "(sales) OR (retail)".
				StringBuffer keywordQuery = new StringBuffer();
				for (String keyword : keywords) {
					keywordQuery.append("(" + keyword + ") OR ");
				}

				String titleFilter = keywordQuery.toString();
				if (!titleFilter.toString().isEmpty()) {
					if (titleFilter.length() > 4)
						titleFilter = keywordQuery.substring(0,
								keywordQuery.length() - 4);
					// set replaces the previous category's q, so each query carries exactly one q.
					params.set("q", "title:(" + titleFilter + ")");

					solrSearch(params);
				}
			}

		} else {

			// Maps each city to the partner host used for its items. The map is fetched again
			// inside the loop to look up the host.
			Iterator<String> cityIte = db.getBackPageLocationsByRegion(region)
					.keySet().iterator();
			while (cityIte.hasNext()) {
				String city = cityIte.next();
				bpSite = db.getBackPageLocationsByRegion(region).get(city);

				// A fresh copy of the base params per city keeps one city's location filter from
				// piling onto the next city.
				ModifiableSolrParams cityParams = new ModifiableSolrParams(params);

				// cn and jp get no location filter, so every city entry there reruns the
				// whole-region query under a different site host.
				if (!region.equals("cn") && !region.equals("jp"))
					cityParams.add("fq", "location:(" + city + ")");

				Iterator<Integer> iterator = db.getCategories().keySet()
						.iterator();
				while (iterator.hasNext()) {
					String categoryId = iterator.next().toString();

					Logger.log("Backpage - region:" + region + " Category:"
							+ categoryId);

					bpId = db.getBackpageCategories().get(
							Integer.parseInt(categoryId));

					if (bpId == null)
						continue;

					List<String> keywords = db.getKeywords().get(categoryId);
					if (keywords.size() == 0) {
						System.out.println("Zero sized keywords!!!");
						continue;
					}

					StringBuffer keywordQuery = new StringBuffer();
					for (String keyword : keywords) {
						keywordQuery.append("(" + keyword + ") OR ");
					}

					String titleFilter = keywordQuery.toString();
					if (!titleFilter.toString().isEmpty()) {
						if (titleFilter.length() > 4)
							titleFilter = keywordQuery.substring(0,
									keywordQuery.length() - 4);
						cityParams.set("q", "title:(" + titleFilter + ")");

						solrSearch(cityParams);
					}

				}
			}
		}

		// Runs after all queries, because it closes the stream that writeSolrJob writes to.
		writeFooter();

		// count rises once per item written, so zero means the feed has no items.
		if (count == 0)
			sendZeroAlert();

		Logger.log(Calendar.getInstance().getTime()
				+ " End Partnerfeed: backpage Region:" + region);
	}

	@Override
	protected void writeHeader() throws IOException {
		// Opens rss and channel. writeFooter closes both.
		fop.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n"
				.getBytes());
		fop.write("<rss version=\"2.0\" xmlns:backpage=\"http://www.backpage.com/rss/2.0\">\r\n"
				.getBytes());
		fop.write("<channel>\r\n".getBytes());
		fop.write("<backpage:import user=\"tech@jobportal.example\" site=\"http://www.jobportal.example\"/>\r\n"
				.getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		fop.write("</channel>\r\n".getBytes());
		fop.write("</rss>\r\n".getBytes());

		// The file is closed before gzip reads it, so the compressed copy holds every item.
		fop.close();

		gzip(xmlFile, xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String title = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		// This local shadows the region field, so country, sponsorship and link use the document's
		// own region.
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String postDate = String.valueOf(doc.getFieldValue("postDate"));
		String city = "";

		String country = getCountry(region);

		String desc = (String) doc.getFieldValue("description");
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"),
				db.isValidSponsoredJobs(site, region));

		if (location == null) {
			location = "";
		}
		// city starts empty, so this always runs. It strips the country name from the location.
		// For example, "Kuala Lumpur Malaysia" with country "Malaysia" gives "Kuala Lumpur".
		// replaceAll treats the country as a regex.
		if (city.isEmpty())
			city = location.replaceAll(country, "").trim();

		String link = getOrganicLink(jobRef, location);
		// Sponsored jobs replace the organic link with a direct link that carries tracking
		// parameters.
		if (db.isValidSponsoredJobs(site, region)) {
			link = "http://www.jobportal.example/job.html?jobRef="
					+ getOrigJobRef(jobRef) + "&region=" + region
					+ "&adnetin=" + adnetin + "&utm_source=" + adnetin +
					"&utm_medium=partner&utm_campaign=sponsored_" + region;
		}

		fop.write("<item>\r\n".getBytes());

		fop.write(("<backpage:site>http://" + bpSite + "" + "</backpage:site>\r\n")
				.getBytes());
		fop.write(("<backpage:id>" + jobRef + "</backpage:id>\r\n").getBytes());
		// Converts the stored yyyyMMdd post date to yyyy-MM-dd.
		fop.write(("<backpage:since>"
						+ DateUtil.reFormat(postDate, "yyyyMMdd", "yyyy-MM-dd")
						+ "</backpage:since>\r\n").getBytes());
		fop.write(("<backpage:SourceUrl><![CDATA[" + link + "]]></backpage:SourceUrl>\r\n")
				.getBytes());
		fop.write(("<backpage:category>" + bpId + "</backpage:category>\r\n")
				.getBytes());
		fop.write("<backpage:replyEmail>tech@jobportal.example</backpage:replyEmail>\r\n"
				.getBytes());
		fop.write("<backpage:allowReplies>No</backpage:allowReplies>\r\n"
				.getBytes());
		// City and title are plain element text, so they are XML-escaped. The link and description
		// sit inside CDATA instead.
		fop.write(("<backpage:region>"
				+ StringEscapeUtils.escapeXml(stripNonValidXMLCharacters(city))+ "</backpage:region>\r\n").getBytes());
		fop.write(("<backpage:country>"
				+ stripNonValidXMLCharacters(country) + "</backpage:country>\r\n")
				.getBytes());
		fop.write(("<title>"
						+ StringEscapeUtils.escapeXml(stripNonValidXMLCharacters(title))
						+ "</title>\r\n").getBytes());
		// The description text is escaped, then an HTML apply link is appended, all inside CDATA.
		fop.write(("<description><![CDATA["
						+ stripNonValidXMLCharacters(StringEscapeUtils.escapeXml(desc)
								+ "<br><br><a href='" + link
								+ "'>Click here to apply.</a>") + "]]></description>\r\n")
						.getBytes());
		fop.write("</item>\r\n".getBytes());

		count++;
	}
}
