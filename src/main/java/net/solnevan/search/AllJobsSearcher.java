/*
 * Writes Solr job results as an XML feed file named after the region. Each search writes a header,
 * then adds Solr filter queries for the region, a post-date window and a site rule, and passes the
 * params to solrSearch. It finishes by writing the footer, which closes the file. writeSolrJob
 * formats one Solr document as a result element and increments count. The stream is opened in the
 * constructor and closed by writeFooter, so after one search any further write on the instance
 * throws IOException.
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

public class AllJobsSearcher extends Searcher {
	private FileOutputStream fop = null;
	
	protected AllJobsSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath is joined to the region directly, so it needs its own trailing separator:
		// "/feeds/" and "uk" give "/feeds/uk-feeds.xml".
		xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}
	
	/**
	 * postdate is a day count, as in the three-argument overload.
	 */
	public void search() throws IOException {
		writeHeader();
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		// The region "all" adds no region filter, so every region is queried.
		if ("all".equals(region)) {
		} else {
			params.add("fq", "region:" + region);
		}
		params.add("fq", "postDate:["+ DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");
		List<String> excludedSites =  new ArrayList<String>();
		excludedSites.add("feedbeyondjobs");
		// Clauses are joined with " OR "; the single excluded site gives one clause,
		// "-site:feedbeyondjobs".
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty()) {
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());
		solrSearch(params);
		writeFooter();
	}
	
	public void search(String[] sites, String region, String postdate) throws IOException {
		// writeHeader uses the region and postdate fields set in the constructor, while the
		// filters below use this method's parameters.
		writeHeader();
		
		Logger.log(Calendar.getInstance().getTime() + " Strat Partnerfeed: alljobs Region:" + region);
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		if ("all".equals(region)) {
		} else {
			params.add("fq", "region:" + region);
		}
		// As in search(), postdate is a day count: "7" gives DateUtil.daysAgo(7) to today.
		// Non-numeric input throws NumberFormatException.
		params.add("fq", "postDate:["+ DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");
		List<String> includedSites =  new ArrayList<String>();
		// Sites come from the database for this region; if none come back, no query is sent and
		// the file holds only the header and footer, with a total count of 0.
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty()) {
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
			solrSearch(params);
		}
		writeFooter();
		
		// writeSolrJob increments count for each result it writes, so zero here means no result
		// reached the file and an alert is sent.
		if (count == 0) {
			sendZeroAlert();
		}
		
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: alljobs Region:" + region);
	}
	
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<response>\r\n".getBytes());
		fop.write(("<region>" + region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
		// new Date() is written in Date.toString form, in the JVM's default time zone.
		fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}
	
	protected void writeFooter() throws IOException {
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		fop.close();
	}
	
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String)doc.getFieldValue("title");
		String location = (String)doc.getFieldValue("location");
		String region = (String)doc.getFieldValue("region");
		String site = (String)doc.getFieldValue("site");
		String city = "";
		String country = getCountry(region);
		// getJobRef is told whether this site and region pair counts as sponsored; the same
		// database check is repeated below to choose the link.
		String jobRef = getJobRef((String)doc.getFieldValue("jobRef"),db.isValidSponsoredJobs(site,region));
		if (location == null) location = "";
		// city starts empty, so it always becomes the location with every match of country removed
		// and then trimmed; country is used as a regular expression here, so characters such as
		// '.' act as pattern syntax.
		if(city.isEmpty()) city = location.replaceAll(country, "").trim();
		String link = getOrganicLink(jobRef,location);
		if(db.isValidSponsoredJobs(site,region)) {
			link = "http://www.jobsite.example/job.html?jobRef="+getOrigJobRef(jobRef)+"&region="+region+"&adnetin="+adnetin+"&utm_source="+adnetin+"&utm_medium=partner&utm_campaign=sponsored_"+region;
		}
		String desc = (String) doc.getFieldValue("description");
		
		// A leading run of 3 to 100 digits followed by spaces or hyphens is removed: "12345 -
		// Senior Developer" becomes "Senior Developer". A null description throws
		// NullPointerException here.
		desc = desc.replaceAll("(?uis)^[0-9]{3,100}[ -]+","").trim(); //Remove existing Job Refnumber from description
		
		fop.write("<result>\r\n".getBytes());
		fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
		fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
		// The company value is written twice, once as company and once as jobSource.
		fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
		fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String)doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());
		fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
		fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		// String.valueOf writes the text "null" when the document has no postDate.
		fop.write(("<postDate>" + String.valueOf(doc.getFieldValue("postDate")) + "</postDate>\r\n").getBytes());			
		fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
		fop.write("</result>\r\n".getBytes());
		count++;
	}
}
