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

/**
 * Writes one XML feed per region, restricted to sponsor sites and carrying job type and salary.
 * The stream opens in the constructor and is closed only by writeFooter.
 */
public class JoobleSearcher extends Searcher {
	private FileOutputStream fop = null;
	private List<String> addedJobs = new ArrayList<String>();
	
	protected JoobleSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// The path is xmlPath and region joined directly, for example "/feeds/" and "nl" give
		// "/feeds/nl-feeds.xml".
		this.xmlFile = (new StringBuilder(String.valueOf(xmlPath))).append(region).append("-feeds.xml").toString();
		this.fop = new FileOutputStream(this.xmlFile);
	}

	@Override
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jooble Region:" + region);	
		// The header must precede any result, and writeFooter closes the stream, so this order is
		// fixed.
		writeHeader();
		search(true);
		writeFooter();
		// count is checked after the footer, so an empty feed is still written and gzipped before
		// the alert.
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jooble Region:" + region);
	}

	public void search(boolean sponsored) throws IOException {
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", new String[] {"*:*"});
	    if(!"all".equals(region))
	        params.add("fq", (new StringBuilder("region:")).append(region).toString());
	    boolean performSearch = true;
	    // postdate must parse as an int or parseInt throws. A value of "7" keeps postDate from
	    // seven days ago up to today.
	    params.add("fq", (new StringBuilder("postDate:[")).append(DateUtil.daysAgo(Integer.parseInt(postdate))).append(" TO ").append(DateUtil.today()).append("]").toString());        
	    List<String> includedSites = new ArrayList<String>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		// Sites are OR-joined, for example "site:a OR site:b". If there are no sponsor sites, the
		// search is skipped and the feed has no results.
		if (includedSites.size() > 0) {
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites) {
				if (!includeSitesQuery.toString().isEmpty())
					includeSitesQuery.append(" OR ");
				includeSitesQuery.append((new StringBuilder("site:")).append(site).toString());
			}
			params.add("fq", includeSitesQuery.toString());
		} else {
			performSearch = false;
		}
		
		List<String> excludedSites = new ArrayList<String>();
		// Only the nl feed excludes a site, and it adds "-site:feedbeheer" as its own filter.
		if (region.equals("nl"))
			excludedSites.add("feedbeheer");
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append((new StringBuilder("-site:")).append(site).toString());
		}
		params.add("fq", excludeSitesQuery.toString());
		if (performSearch) {
			solrSearch(params);
		}
	}
	protected void writeHeader() throws IOException {
		fop.write((new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")).getBytes());
		fop.write((new String("<response>\r\n")).getBytes());
		fop.write((new StringBuilder("<region>")).append(region).append("</region>\r\n").toString().getBytes());
		fop.write((new StringBuilder("<postDatePeriod>")).append(postdate).append("</postDatePeriod>\r\n").toString().getBytes());
		fop.write((new StringBuilder("<buildDate>")).append(new Date()).append("</buildDate>\r\n").toString().getBytes());
		
	}
	protected void writeFooter() throws IOException {
		fop.write((new StringBuilder("<totalcount>")).append(count).append("</totalcount>\r\n").toString().getBytes());
		fop.write((new String("</response>\r\n")).getBytes());
		fop.close();
		// The stream is closed before gzip so the archive holds the complete file.
		gzip(xmlFile, (new StringBuilder(xmlFile)).append(".gz").toString());
	}
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String)doc.getFieldValue("title");
	    String location = (String)doc.getFieldValue("location");
	    // This shadows the region field, so the country, the sponsor check and the link use the
	    // document's region.
	    String region = (String)doc.getFieldValue("region");
	    String site = (String)doc.getFieldValue("site");
	    String jobtype = (String)doc.getFieldValue("type");
	    String jobRef = (String)doc.getFieldValue("jobRef");
		
	    // Duplicates are detected by the raw jobRef, before getJobRef rewrites it.
	    if (!addedJobs.contains(jobRef)) {
	    	addedJobs.add(jobRef);
	    	jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
	    	
	    	String city = "";
		    String country = getCountry(region);
		    if(location == null)
		        location = "";
		    // A missing type becomes "" so the element reads "<jobtype></jobtype>" rather than
		    // "null".
		    if (jobtype == null)
		    	jobtype = "";
			if (city.isEmpty())
	            city = location.replaceAll(country, "").trim();
		    String link = getOrganicLink(jobRef, jobTitle, location);
		    if(db.isValidSponsoredJobs(site, region))
		        link = (new StringBuilder("http://www.jobsite.example/job.html?jobRef=")).append(getOrigJobRef(jobRef)).append("&region=").append(region).append("&adnetin=").append(adnetin).append("&utm_medium=partner&utm_source=jooble").append("&utm_campaign=sponsored_").append(region).toString();
		    String desc = (String)doc.getFieldValue("description");
		    fop.write((new String("<result>\r\n")).getBytes());
			fop.write((new StringBuilder("<id>")).append(jobRef).append("</id>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<title><![CDATA[")).append(stripNonValidXMLCharacters(jobTitle)).append("]]></title>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<company><![CDATA[")).append(stripNonValidXMLCharacters((String)doc.getFieldValue("company"))).append("]]></company>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<city><![CDATA[")).append(stripNonValidXMLCharacters(city)).append("]]></city>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<country><![CDATA[")).append(stripNonValidXMLCharacters(country)).append("]]></country>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<link><![CDATA[")).append(link).append("]]></link>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<postDate>")).append((Long)doc.getFieldValue("postDate")).append("</postDate>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<jobtype>")).append(jobtype).append("</jobtype>\r\n").toString().getBytes("UTF-8"));
		    
		    // Every result carries a salary element, written as 0 when the field is absent. A
		    // present salary must be stored as a Long or the cast throws.
		    if (doc.getFieldValue("salary") != null)
		    	fop.write((new StringBuilder("<salary>")).append((Long)doc.getFieldValue("salary")).append("</salary>\r\n").toString().getBytes());
		    else
		    	fop.write((new String("<salary>0</salary>\r\n")).getBytes());	    
		    
		    fop.write((new StringBuilder("<summary><![CDATA[")).append(stripNonValidXMLCharacters(desc)).append("]]></summary>\r\n").toString().getBytes());
		    fop.write((new String("</result>\r\n")).getBytes());
	    }
	    // This counts duplicates too, so totalcount can exceed the result elements written.
	    count++;
	}
}
