/*
 * Builds an XML results feed for one region and gzips it. search runs a single Solr query filtered
 * by post date, by region, by a fixed list of excluded feed sites, and by the region's sponsor
 * sites. The query runs only when the region has at least one sponsor site. Otherwise the file
 * gets header and footer only, and the zero alert fires. writeSolrJob writes a result element per
 * document that has a category. writeFooter then writes the total, closes the file and compresses
 * it.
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

public class ExpatJobsSearcher extends Searcher {
	private FileOutputStream fop = null;
	private List<String> sources = new ArrayList<String>();
	
	protected ExpatJobsSearcher(String adnetin, String region,
			String postdate, String indexPath, String xmlPath)
			throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);

		// For example, region "uk" gives "uk-feeds.xml" under xmlPath.
		xmlFile = xmlPath + region + "-feeds.xml";

		fop = new FileOutputStream(xmlFile);
	}

	public void search() throws java.io.IOException {
		Logger.log(Calendar.getInstance().getTime()
				+ " Strat Partnerfeed: Expatjobs Region:" + region);

		writeHeader();
		
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate))
				+ " TO " + DateUtil.today() + "]");
		
		if (!"all".equals(region))
			params.add("fq", "region:" + region);
		
		// Copies the region's sponsor sites. An empty list means no query runs below.
		List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		
		// exclude sites
		List<String> excludedSites = new ArrayList<String>();
		excludedSites.add("feedbeyondjobs");
		excludedSites.add("feedbeyondjobs");
		excludedSites.add("feedcareersma");
		excludedSites.add("feedjobg8");
		excludedSites.add("feedjobg8ca");
		excludedSites.add("feedjobg8uk");
		excludedSites.add("feedjobg8usa");
		excludedSites.add("feedcvlibraryuk");
		excludedSites.add("feedtenshoku");
		
		// Joins the exclusions into one filter, for example "-site:feedbeyondjobs OR
		// -site:feedcareersma".
		StringBuffer excludeSitesQuery = new StringBuffer();
			
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());
		
		
		// The query runs only inside this branch, after the site filter is added.
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		
		solrSearch(params);
		
		}

		// The footer is written whether or not a query ran, so the file is always well-formed.
		writeFooter();

		if (count == 0)
			sendZeroAlert();

		Logger.log(Calendar.getInstance().getTime()
				+ " End Partnerfeed: Expatjobs Region:" + region);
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
		fop.close();

		gzip(xmlFile, xmlFile + ".gz");
		
		// Printed after the feed file is compressed.
		for (String source : sources)
			System.out.println(source);
		
		
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String industry = (String) doc.getFieldValue("category");
		String type = (String) doc.getFieldValue("type");
		String site = (String) doc.getFieldValue("site");

		// The ref is computed before the category check, so skipped documents also go through
		// getJobRef.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"),
				db.isValidSponsoredJobs(site, region));

		// Documents without a category produce no element and do not raise count.
		if (industry == null || industry.isEmpty())
			return;
		
		count++;
		
		String city = "";

		String country = getCountry(region);

			if (location == null) {
				location = "";
			}
			
			 // city starts empty, so it always becomes the location with the country name removed.
			 // replaceAll treats the country as a regex.
			 if (city.isEmpty()) 
				 city = location.replaceAll(country, "").trim();


		// Every link carries the sponsor campaign parameters, with no sponsorship check.
		String link = "http://www.jobportal.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region
				+ "&adnetin=" + adnetin ;

		link += "&utm_source=" + adnetin +
        		"&utm_medium=partner&" +
        		"utm_campaign=sponsor_" + region;

		String desc = (String) doc.getFieldValue("description");

		fop.write("<result>\r\n".getBytes());

		fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
		fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
		// The company value is written twice, as company and as jobSource.
		fop.write(("<company><![CDATA["	+ stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
		fop.write(("<jobSource><![CDATA["	+ stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());
		fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
		fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
		fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

		// Keeps only the text before the first comma. For example, "IT, Software" becomes "IT".
		fop.write(("<industry><![CDATA[" + stripNonValidXMLCharacters(industry.replaceAll(",.*$", ""))
				+ "]]></industry>\r\n").getBytes());
		
		
		// A missing or empty type is written as "Full-time".
		if (type == null || type.isEmpty()) {
			fop.write(("<type><![CDATA[" + "Full-time" + "]]></type>\r\n").getBytes());
		} else {
			fop.write(("<type><![CDATA[" + stripNonValidXMLCharacters(type) + "]]></type>\r\n").getBytes());
		}

		fop.write("</result>\r\n".getBytes());
	}
	
}
