/*
 * Builds an XML job feed for one region from Solr, keeping postings that mention
 * relocation-related terms and leaving out those with phrases that rule out foreign applicants.
 * The constructor opens the output file. search() writes the header, restricts the query by post
 * date, region and a list of sites, and runs solrSearch. writeSolrJob turns one SolrDocument into
 * a result element and increments count. writeFooter writes the total and closes the stream, so it
 * must be the last write, and search() then sends a zero-result alert if no job was written.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.solnevan.util.DateUtil;
import net.solnevan.util.Logger;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class ExpatcareersSearcher extends Searcher {
	/**
	 * Opened in the constructor, which truncates any existing file of that name, and closed by
	 * writeFooter, so each instance produces one feed file.
	 */
	private FileOutputStream fop     = null;
	
	private List<String> sources = new ArrayList<String>();
	/**
	 * Each phrase becomes a quoted OR clause of the main query.
	 */
	private List<String> includeKeywords = Arrays.asList("expatriate", "expatriates", "expat", "expats", 
			"overseas", "abroad", "visa", "sponsorship", "housing", "airfare",
			 "relocate", "relocation", "accommodation", "FIFO", "fly in fly out",
			"expat salary", "travel", "work permit"
			);
	/**
	 * Each phrase becomes a negated quoted clause, removing jobs whose text contains it.
	 */
	private List<String> excludeKeywords = Arrays.asList("no visa", "no sponsor", "no work permit",
			"is not available", "is not open to", "does not provide", 
			"no overseas candidates", "locals only", "locals preferred", "citizens only",
			"temp", "intern", "locum jobs", 
			"part time", "part-time", "home based");
	
	protected ExpatcareersSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException{
		super(adnetin, region, postdate, indexPath, xmlPath);	
		// For xmlPath "/feeds/" and region "au" the file is "/feeds/au-feeds.xml"; xmlPath needs
		// its own trailing separator because nothing is inserted between the parts.
		xmlFile    		= xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}
	
	@Override
	public void search() throws IOException{
		
		Logger.log(Calendar.getInstance().getTime() + " Strat Partnerfeed: Expatjobs Region:" + region);
		writeHeader();
		
		ModifiableSolrParams params = new ModifiableSolrParams();
		
		StringBuffer sb = new StringBuffer();
		// Each keyword is quoted, so "no visa" excludes that phrase and not every job with "visa".
		for (String keyword : includeKeywords) {
			sb.append("(\"" + keyword + "\") OR ");
		}
		for (String keyword : excludeKeywords) {
			sb.append("-(\"" + keyword + "\") ");
		}
		params.set("q", sb.toString());
		
		// postdate is a day count parsed as an integer, so a non-numeric value throws
		// NumberFormatException before Solr is queried; "7" keeps jobs posted from seven days ago
		// through today.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

		// Jobs with region ind are dropped in every case, including when region is "all".
		params.add("fq", "-region:ind");
		
		// The value "all" skips the region filter, so every region except ind is searched.
		if (!"all".equals(region)){
			params.add("fq", "region:" + region);
		}
		
		List<String> includedSites = new ArrayList<>();
		// Sponsor sites from the database are combined with the fixed sites below into a single OR
		// filter.
		for (String site : db.getValidSponsorSites("*allnogeoip*")) {
			includedSites.add(site);
		}
		includedSites.add("feedcareersinnonauditau");
		includedSites.add("feedcareersinauditau");
		
		includedSites.add("feedflightglobal");
		includedSites.add("feednewscientistjobs");
		includedSites.add("matthewhoyle_rn");
		includedSites.add("feedregionup");
		
		includedSites.add("feedaspireglobalnetworkasia_broadbean");
		
		includedSites.add("connectedgroup_rn");
		
		if (includedSites.size() > 0 ){
			StringBuffer includeSitesQuery = new StringBuffer();
			// Joins the sites with OR, adding the separator only after the first entry: sites a
			// and b give "site:a OR site:b".
			for (String site : includedSites){
				if (!includeSitesQuery.toString().isEmpty()){
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());    
			System.out.println(params.toString());
			solrSearch(params);
		}
		
		writeFooter();
		
		// count is incremented for each result in writeSolrJob, so zero here means the feed holds
		// no results.
		if ( count == 0){
			sendZeroAlert();
		}
		
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Expatjobs Region:" + region);
	}
	
	public void search(String[] sites, String region, String postdate) throws IOException{}
	
	@Override
	protected void writeHeader() throws IOException{
    	fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
    	fop.write("<response>\r\n".getBytes());
    	fop.write(("<region>" + region + "</region>\r\n").getBytes());
    	fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
    	fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
	}
	
	@Override
	protected void writeFooter() throws IOException{
		fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
		fop.write("</response>\r\n".getBytes());
		fop.close();
	}
	
	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException{
		String jobTitle    	= (String) doc.getFieldValue("title");
		String location    	= (String) doc.getFieldValue("location");
		String region 		= (String) doc.getFieldValue("region");
		String industry		= (String) doc.getFieldValue("category");
		String type			= (String) doc.getFieldValue("type");
		
		
		String site = (String) doc.getFieldValue("site");
		// The raw jobRef is passed along with whether this site's job counts as sponsored in its
		// region; the returned id fills the id element and, through getOrigJobRef, the link.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));
		// Counted before the result is written, so a job whose writes below throw is still
		// included in totalcount.
		count++;
		if ( industry == null){
			industry = "";
		}
		
		String city = "";
		String country = getCountry(region) ;
		
		if ( location == null){
			location = "";
		}
		
		if(city.isEmpty()){
			// The country name is removed from the location as a regular expression: location
			// "Perth Australia" with country "Australia" gives city "Perth".
			city = location.replaceAll(country, "").trim();
		}
		
		// The location parameter is sent empty, and adnetin fills the source, medium and campaign
		// tracking parameters.
		String link = "http://www.solnevan.net/job.html?jobRef="+ getOrigJobRef( jobRef ) + "&location=" +
				"&region=" + region + "&adnetin=" + adnetin ;
		link += "&utm_source=" + adnetin + "&utm_medium=" + adnetin + "&utm_campaign=" + adnetin;
		
		String desc         = (String) doc.getFieldValue("description");
		
		// Write XML file here
        fop.write("<result>\r\n".getBytes());
        
        fop.write(("<id>"  + jobRef + "</id>\r\n").getBytes());
        
        fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
        
        fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
        
        // jobSource repeats the company field.
        fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());

        fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());

        fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());

        fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());

        fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());

        fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());
        
        // Only the text before the first comma is kept, so "Mining, Energy" becomes "Mining".
        fop.write(("<industry><![CDATA[" + stripNonValidXMLCharacters(industry.replaceAll(",.*$", "")) + "]]></industry>\r\n").getBytes());
        
        // A missing or empty type is written as Full-time.
        if (type != null && !type.isEmpty()){
        	fop.write(("<type><![CDATA[" + stripNonValidXMLCharacters(type) + "]]></type>\r\n").getBytes());
        } else{
        	fop.write(("<type><![CDATA[Full-time]]></type>\r\n").getBytes());
        }
        
        fop.write("</result>\r\n".getBytes());
    
	}
	
	protected void writeJob(Document doc) throws IOException{}
}
