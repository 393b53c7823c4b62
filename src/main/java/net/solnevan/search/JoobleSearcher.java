/*
 * Produces one region's partner XML feed from Solr job documents, limited to the region's valid
 * sponsor sites, and gzips it. The constructor opens the output file. search() writes the header,
 * builds and runs the query, writes the footer, and alerts when the count is zero. writeSolrJob
 * writes one result per distinct jobRef, with job type and salary elements alongside the fields
 * the other feeds carry. The region nl also excludes one named site. Because writeFooter closes
 * the stream, the header, results and footer must be written in that order.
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

public class JoobleSearcher extends Searcher {
	private FileOutputStream fop = null;
	/**
	 * Holds the jobRefs already written in this run; each document's jobRef is checked here before
	 * a result is emitted.
	 */
	private List<String> addedJobs = new ArrayList<String>();
	
	protected JoobleSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		this.xmlFile = xmlPath + region + "-feeds.xml";
		// The feed file is opened here and truncated if it already exists.
		this.fop = new FileOutputStream(this.xmlFile);
	}

	@Override
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jooble Region:" + region);	
		writeHeader();
		search(true);
		writeFooter();
		if (count == 0) {
			// count is 0 when no sponsor sites were found or nothing matched, and the alert is
			// sent after the empty feed is written.
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jooble Region:" + region);
	}

	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
	    if(!"all".equals(region))
	        params.add("fq", "region:" + region);
	    boolean performSearch = true;
	    // postdate is parsed as an integer number of days; "14" filters from DateUtil.daysAgo(14)
	    // through DateUtil.today().
	    params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");        
	    List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			// Joins the sponsor sites into one OR filter, such as "site:a OR site:b".
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
		} else {
			// With no sponsor sites, the query is skipped and only a header and footer reach the
			// file.
			performSearch = false;
		}
		
		List<String> excludedSites = new ArrayList<String>();
		// Only region nl gets an excluded site; each exclusion becomes a negated site clause,
		// joined with OR.
		if (region.equals("nl"))
			excludedSites.add("feedbeheer");
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append("-site:" + site);
		}
		// This filter is added even when the list is empty, in which case it is an empty string.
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
		// gzip runs after close, so it compresses the complete feed; later writes to fop fail.
		fop.close();
		gzip(xmlFile, xmlFile + ".gz");
	}
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String)doc.getFieldValue("title");
	    String location = (String)doc.getFieldValue("location");
	    String region = (String)doc.getFieldValue("region");
	    String site = (String)doc.getFieldValue("site");
	    String jobtype = (String)doc.getFieldValue("type");
	    String jobRef = (String)doc.getFieldValue("jobRef");
		
	    // A repeated jobRef writes nothing yet still reaches count++, so totalcount counts every
	    // document passed in.
	    if (!addedJobs.contains(jobRef)) {
	    	addedJobs.add(jobRef);
	    	jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
	    	
	    	String city = "";
		    String country = getCountry(region);
		    if(location == null)
		        location = "";
		    // A missing type becomes an empty string, so a jobtype element is written for every
		    // result.
		    if (jobtype == null)
		    	jobtype = "";
			if (city.isEmpty())
	            city = location.replaceAll(country, "").trim();
		    String link = getOrganicLink(jobRef, jobTitle, location);
		    // Sponsored jobs get a tracked URL carrying region, adnetin and a sponsored campaign
		    // tag, which replaces the organic link.
		    if(db.isValidSponsoredJobs(site, region))
		        link = "http://www.jobsite.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin + "&utm_medium=partner&utm_source=jooble&utm_campaign=sponsored_" + region;
		    String desc = (String)doc.getFieldValue("description");
		    fop.write("<result>\r\n".getBytes());
			fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
			fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
			fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String)doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
			fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
		    fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
		    fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		    fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
		    // Only this element is encoded explicitly as UTF-8; the others use getBytes() with the
		    // JVM default charset.
		    fop.write(("<jobtype>" + jobtype + "</jobtype>\r\n").getBytes("UTF-8"));
		    
		    // Every result carries a salary element, written as 0 when the field is absent.
		    if (doc.getFieldValue("salary") != null)
		    	fop.write(("<salary>" + doc.getFieldValue("salary") + "</salary>\r\n").getBytes());
		    else
		    	fop.write("<salary>0</salary>\r\n".getBytes());	    
		    
		    // The description is stripped of characters invalid in XML and wrapped in CDATA, like
		    // the other free-text fields.
		    fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
		    fop.write("</result>\r\n".getBytes());
	    }
	    count++;
	}
}
