/*
 * Builds a gzipped XML job feed for one region from Solr results limited to the database's sponsor
 * sites. search() logs the start, writes the header, runs the sponsored query and writes the
 * footer. The footer closes the file and compresses it to a .gz copy. search() then sends an alert
 * if count is still zero. writeSolrJob skips job references it has already written in this run,
 * and takes each summary from the database instead of the Solr document.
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

public class AsiaXPATSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Holds the raw Solr jobRef values already written in this run; writeSolrJob uses it to skip
	 * duplicates.
	 */
	private List<String> addedJobs = new ArrayList<String>();
	
	protected AsiaXPATSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		xmlFile = xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}
	
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: AsiaXPAT Region:" + region);
		writeHeader();
		search(true);
		writeFooter();
		
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: AsiaXPAT Region:" + region);
	}
	
	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");	
		
		if ("all".equals(region)) {
		} else {
			params.add("fq", "region:" + region);
		}
		boolean performSearch = true;
		// postdate is a day count: "3" gives a window from DateUtil.daysAgo(3) to
		// DateUtil.today().
		params.add("fq", "postDate:["+ DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() +  "]");	
		List<String> includedSites =  new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		// With no sponsor sites for the region, the remaining filters are still built but no query
		// is sent, so the feed is empty and count stays 0.
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty()) {
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		}
		else {
			performSearch = false;
		}
		
		// Each excluded site becomes a negated clause; the single entry gives
		// "-site:feedregionup".
		List<String> excludedSites =  new ArrayList<String>();
		excludedSites.add("feedregionup");
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty()) {
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());
		
		if (performSearch) {
			solrSearch(params);
		}
	}
	
	protected void writeHeader() throws IOException {
		fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
		fop.write("<response>\r\n".getBytes());
		fop.write(("<region>" + region + "</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
		fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}
	
	protected void writeFooter() throws IOException {
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		fop.close();
		// Compression runs after the stream is closed, so the .gz copy contains the complete file,
		// footer included.
		gzip(xmlFile,xmlFile+".gz");
	}
	
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String)doc.getFieldValue("title");
		String location = (String)doc.getFieldValue("location");
		String region = (String)doc.getFieldValue("region");
		String site = (String)doc.getFieldValue("site");
		String category = "";
			
		if (doc.getFieldValue("category")!= null) {
			category = (String)doc.getFieldValue("category");
		}
		String jobRef = (String)doc.getFieldValue("jobRef");
		// Duplicates are matched on the raw Solr jobRef, before getJobRef rewrites it; the count++
		// below also runs for skipped duplicates, so totalcount counts documents seen rather than
		// results written.
		if (!addedJobs.contains(jobRef)) {
			addedJobs.add(jobRef);
			jobRef = getJobRef(jobRef,db.isValidSponsoredJobs(site,region));
			String city = "";
			String country = getCountry(region);
			if (location == null)location = "";
			// city starts empty, so it becomes the location with every regex match of country
			// removed and then trimmed.
			if(city.isEmpty())city = location.replaceAll(country, "").trim();

			// This getOrganicLink overload also receives the job title.
			String link = getOrganicLink(jobRef,jobTitle,location);
			if(db.isValidSponsoredJobs(site,region)) {
				link = "http://www.jobsite.example/job.html?jobRef="+getOrigJobRef(jobRef)+"&region="+region+"&adnetin="+adnetin+"&utm_medium=partner&utm_source=asiaxpat"+"&utm_campaign=sponsored_"+region;
			}
			// The summary is looked up by the jobRef that getJobRef returned, not by the raw Solr
			// value.
			String desc = db.getDescription(jobRef);
			String EMAIL_PATTERN = "([^.@\\s]+)(\\.[^.@\\s]+)*@([^.@\\s]+\\.)+([^.@\\s]+)";
			desc = desc.replaceAll(EMAIL_PATTERN, "");

			fop.write("<result>\r\n".getBytes());
			fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
			// Title and company are entity-escaped and then wrapped in CDATA, so "&" reaches
			// readers as "&amp;".
			fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
			fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String)doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
			fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
			fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
			// The category element is written only when the document has a non-empty category.
			if (!category.isEmpty()) {
				fop.write(("<category><![CDATA[" + stripNonValidXMLCharacters(category) + "]]></category>\r\n").getBytes());
			}
			fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
			// String concatenation writes the text "null" when the document has no postDate.
			fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
			fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
			fop.write("</result>\r\n".getBytes());
			
		}
		count++;
	}
}
