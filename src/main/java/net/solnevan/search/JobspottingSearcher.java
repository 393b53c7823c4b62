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
 * Writes one XML feed per region, streaming documents from the search. The stream opens in the
 * constructor and is closed only by writeFooter.
 */
public class JobspottingSearcher extends Searcher {
	private FileOutputStream fop = null;
	private List<String> addedJobs = new ArrayList<String>();
	
	protected JobspottingSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// The path is xmlPath and region joined directly, for example "/feeds/" and "nl" give
		// "/feeds/nl-feeds.xml".
		this.xmlFile = (new StringBuilder(String.valueOf(xmlPath))).append(region).append("-feeds.xml").toString();
		this.fop = new FileOutputStream(this.xmlFile);
	}
	
	public void search() throws IOException {
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: Jobspotting Region:" + region);	
		writeHeader();
		// Calls search(false). No sponsor-site filter is built for this feed.
		search(false);
		writeFooter();
		// count is checked after the footer, so an empty feed is still written and gzipped before
		// the alert.
		if (count == 0) {
			sendZeroAlert();
		}
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Jobspotting Region:" + region);
	}
	public void search(boolean sponsored) throws IOException{
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", new String[] {"*:*"});
	    if(!"all".equals(region))
	        params.add("fq", (new StringBuilder("region:")).append(region).toString());
	    boolean performSearch = true;
	    // postdate must parse as an int. A value of "7" keeps the last seven days up to today.
	    params.add("fq", (new StringBuilder("postDate:[")).append(DateUtil.daysAgo(Integer.parseInt(postdate))).append(" TO ").append(DateUtil.today()).append("]").toString());        
	    // Results are restricted to documents whose source is company.
	    params.add("fq", "source: company");
	    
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
		// The stream is closed first so the gzip reads the complete file.
		gzip(xmlFile, (new StringBuilder(xmlFile)).append(".gz").toString());
	}
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String)doc.getFieldValue("title");
	    String location = (String)doc.getFieldValue("location");
	    // This shadows the region field, so the country and the link use the document's region.
	    String region = (String)doc.getFieldValue("region");
	    String site = (String)doc.getFieldValue("site");
	    String jobRef = (String)doc.getFieldValue("jobRef");
		
	    // Duplicates are detected by the raw jobRef, before getJobRef rewrites it.
	    if (!addedJobs.contains(jobRef)) {
	    	addedJobs.add(jobRef);
	    	jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
	    	
	    	String city = "";
		    String country = getCountry(region);
		    if(location == null)
		        location = "";
			if (city.isEmpty())
	            city = location.replaceAll(country, "").trim();
		    String link = getOrganicLink(jobRef, jobTitle, location);
		    if(db.isValidSponsoredJobs(site, region))
		        link = (new StringBuilder("http://www.jobsite.example/job.html?jobRef=")).append(getOrigJobRef(jobRef)).append("&region=").append(region).append("&adnetin=").append(adnetin).append("&utm_medium=partner&utm_source=jobspotting").append("&utm_campaign=sponsored_").append(region).toString();
		    String desc = (String)doc.getFieldValue("description");
		    fop.write((new String("<result>\r\n")).getBytes());
			fop.write((new StringBuilder("<id>")).append(jobRef).append("</id>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<title><![CDATA[")).append(stripNonValidXMLCharacters(jobTitle)).append("]]></title>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<company><![CDATA[")).append(stripNonValidXMLCharacters((String)doc.getFieldValue("company"))).append("]]></company>\r\n").toString().getBytes());
			fop.write((new StringBuilder("<city><![CDATA[")).append(stripNonValidXMLCharacters(city)).append("]]></city>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<country><![CDATA[")).append(stripNonValidXMLCharacters(country)).append("]]></country>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<link><![CDATA[")).append(link).append("]]></link>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<postDate>")).append((Long)doc.getFieldValue("postDate")).append("</postDate>\r\n").toString().getBytes());
		    fop.write((new StringBuilder("<summary><![CDATA[")).append(stripNonValidXMLCharacters(desc)).append("]]></summary>\r\n").toString().getBytes());
		    fop.write((new String("</result>\r\n")).getBytes());
	    }
	    // This counts duplicates too, so totalcount can exceed the result elements written.
	    count++;
	}
}
