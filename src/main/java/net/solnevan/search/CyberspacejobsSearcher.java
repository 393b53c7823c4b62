/*
 * Builds a plain XML jobs feed for one region, restricted to sponsor sites, and gzips it. search
 * writes the header and runs one Solr query through search(true). It then calls writeFooter, which
 * writes the total count, closes the file and compresses it. writeSolrJob writes a job element per
 * document. It uses addedJobs so a jobRef seen twice is written once. A zero count at the end
 * triggers an alert.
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

public class CyberspacejobsSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Raw jobRef values already written, checked before getJobRef transforms the ref. contains is
	 * a linear scan per document.
	 */
	private List<String> addedJobs = new ArrayList<String>();

	protected CyberspacejobsSearcher(String adnetin, String region,
			String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);

		// For example, region "ae" gives "ae-feeds.xml" under xmlPath.
		xmlFile = xmlPath + region + "-feeds.xml";

		fop = new FileOutputStream(xmlFile);
	}

	public void search() throws java.io.IOException {
		Logger.log(Calendar.getInstance().getTime()
				+ " Start Partnerfeed: cyberspacejobs:" + "" + adnetin
				+ " Region:" + region);

		writeHeader();

		// Always passes true, so the sponsor-site filter is always applied here.
		search(true);

		writeFooter();

		if (count == 0)
			sendZeroAlert();

		Logger.log(Calendar.getInstance().getTime()
				+ " End Partnerfeed: cyberspacejobs" + "" + adnetin
				+ " Region:" + region);
	}

	/**
	 * Builds one query: all documents, optionally filtered by region and post date, plus a site
	 * filter when required. If that site list is empty, no query runs, and the feed holds only
	 * header and footer.
	 */
	public void search(boolean sponsored) throws java.io.IOException {

		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if (!"all".equals(region)) {
			// "gulf" is not a stored region value. It expands to seven region codes.
			if ("gulf".equals(region)) {
				params.add("fq",
						"region:(sa OR ae OR qa OR bh OR kw OR om OR jo)");
			} else {
				params.add("fq", "region:" + region);
			}
		}
		boolean performSearch = true;
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate))
				+ " TO " + DateUtil.today() + "]");

		// The site filter is skipped only when sponsored is false and the region is "au".
		if (sponsored || !region.equals("au")) {
			List<String> includedSites = new ArrayList<String>();
			if (!"gulf".equals(region)) {
				for (String site : db.getValidSponsorSites(region)) {
					includedSites.add(site);
				}
			} else {
				// The gulf feed draws on one fixed site rather than the sponsor-site list.
				includedSites.add("feedmonstergulf1");
			}

			if (includedSites.size() > 0) {
				StringBuffer includeSitesQuery = new StringBuffer();

				// Example: sites a and b give the filter "site:a OR site:b".
				for (String site : includedSites) {
					if (!includeSitesQuery.toString().isEmpty())
						includeSitesQuery.append(" OR ");
					includeSitesQuery.append("site:" + site);
				}
				params.add("fq", includeSitesQuery.toString());
			} else {
				performSearch = false;
			}
		}

		if (performSearch)
			solrSearch(params);
	}

	@Override
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<jobs>\r\n".getBytes());
		fop.write(("<region>" + region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n")
				.getBytes());
		fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}

	@Override
	protected void writeFooter() throws IOException {
		// Written before closing, so it reflects every writeSolrJob call made during search.
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</jobs>\r\n".getBytes());
		fop.close();

		gzip(xmlFile, xmlFile + ".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");

		String company = (String) doc.getFieldValue("company");
		String jobRef = (String) doc.getFieldValue("jobRef");

		// Duplicates are detected on the raw Solr jobRef, before any transformation.
		if (!addedJobs.contains(jobRef)) {
			addedJobs.add(jobRef);
			// The gulf check uses the document's region, not the feed's region.
			String[] gulfRegions = "sa,ae,qa,bh,kw,om,jo".split(",");
			boolean gulfregion = false;
			for (String ct : gulfRegions) {
				if (region.equals(ct)) {
					gulfregion = true;
					break;
				}
			}

			// Gulf refs are written unchanged. Other refs go through getJobRef with their
			// sponsorship status.
			if (!gulfregion) {
				jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
			}
			String city = "";

			String country = getCountry(region);

			if (location == null) {
				location = "";
			}

			if (gulfregion) {
				// For example, "Other, Dubai" becomes "Dubai".
				city = location.replaceAll("Other,", "").trim();
			} else {
				if (city.isEmpty())
					city = location.replaceAll(country, "").trim();
			}
			if (country != null 
					&& !country.isEmpty()) {
				// For Singapore and Hong Kong, the country name is used as the location.
				if (country.toLowerCase().equals("singapore") 
						|| country.toLowerCase().equals("hong kong")) {
						city = country;
				}
			}
			// Missing, empty or "RegionUp" company values fall back to a fixed default name.
			if (company == null || company.isEmpty() || company.equals("RegionUp"))
				company = "Cyberspacejobs";

			String link = "";

				// getOrigJobRef recovers the original reference for the link's id parameter.
				// Region and adnetin follow as tracking parameters.
				link = "http://www.cyberspacejobs.com/?id=" + getOrigJobRef(jobRef) 
						+ "&region=" + region + "&adnetin=" + adnetin 
						+ "&utm_medium=partner&utm_source=" + adnetin + "&utm_campaign=sponsored_" + region;

				if (db.isValidSponsoredJobs(site, region)) {	
					link = "http://www.cyberspacejobs.com/?id=" + getOrigJobRef(jobRef)
							+ "&region=" + region + "&adnetin=" + adnetin 
							+ "&utm_medium=partner&utm_source=" + adnetin + "&utm_campaign=sponsored_" + region;
					
				}

			String desc = (String) doc.getFieldValue("description");

			fop.write("<job>\r\n".getBytes());

			fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
			fop.write(("<title><![CDATA["
					+ stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
			fop.write(("<company><![CDATA["
					+ stripNonValidXMLCharacters(company) + "]]></company>\r\n")
					.getBytes());
			fop.write(("<location><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></location>\r\n")
					.getBytes());
			fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n")
					.getBytes());
			fop.write(("<url><![CDATA[" + link + "]]></url>\r\n").getBytes());
			// The stored postDate value is written as-is into both date elements.
			fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
			fop.write(("<publishDate>" + doc.getFieldValue("postDate") + "</publishDate>\r\n").getBytes());
			fop.write(("<summary><![CDATA["
					+ stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

			fop.write("</job>\r\n".getBytes());
		}
		// Runs for every document received, including skipped duplicates.
		count++;
	}
}
