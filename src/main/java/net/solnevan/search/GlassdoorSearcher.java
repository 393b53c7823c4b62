/*
 * Builds an XML job feed for one region from Solr, restricted to sites the database lists as
 * sponsored. The constructor opens the output file. Either search method writes the header,
 * filters by region and post date, builds an OR filter of sites, runs solrSearch only when that
 * list is non-empty, and finishes with writeFooter, which closes the stream. Because of that
 * close, an instance supports only one search call. writeSolrJob turns one SolrDocument into a
 * result element with a tracking link and increments count.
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

public class GlassdoorSearcher extends Searcher {
	/**
	 * Opened and truncated by the constructor, then closed by writeFooter.
	 */
	private FileOutputStream fop     = null;
	
	protected GlassdoorSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException{
		super(adnetin, region, postdate, indexPath, xmlPath);	
		xmlFile    		= xmlPath + region + "-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}
	
	@Override
	public void search() throws IOException{
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: glassdoor Region:" + region);
		
		writeHeader();
		
		ModifiableSolrParams params = new ModifiableSolrParams();
		
		// Matches all documents, so the filter queries below do all the narrowing.
		params.set("q", "*:*");
		
		// The value "all" skips the region filter.
		if (!"all".equals(region)){
			params.add("fq", "region:" + region);
		}
		
		// postdate must parse as an integer day count; "7" keeps jobs posted from seven days ago
		// through today.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");
		
		// add sponsored site list
		List<String> includedSites = new ArrayList<>();
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		
		// add excluded site list
		List<String> excludedSites = new ArrayList<>();
		// This site is removed even if it is among the sponsored sites, since each filter query
		// must hold independently and a negated one drops its matches.
		excludedSites.add("feedbeyondjobs");
		
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites){
			if (!excludeSitesQuery.toString().isEmpty()){
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}
		
		params.add("fq", excludeSitesQuery.toString());
		
		// append search site
		if (includedSites.size() > 0 ){
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites){
				if (!includeSitesQuery.toString().isEmpty()){
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
			
			solrSearch(params);
		}
				
		writeFooter();
		
		if ( count == 0){
			sendZeroAlert();
		}
		
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: glassdoor Region:" + region);
	}
	
	/**
	 * Searches the given sites plus the region's sponsored sites, using the region and postdate
	 * arguments for the filters, while the header still reports the instance's region and postdate
	 * fields. It applies no site exclusion and sends no zero alert.
	 */
	public void search(String[] sites, String region, String postdate) throws IOException{
		writeHeader();
		
		ModifiableSolrParams params = new ModifiableSolrParams();
		
		params.set("q", "*:*");
		
		if (!"all".equals(region)){
			params.add("fq", "region:" + region);
		}
		
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");
		
		// append requested sites
		List<String> includedSites = new ArrayList<>();
		for (String site : sites){
			includedSites.add(site);
		}
		
		// add sponsored site list
		for (String site : db.getValidSponsorSites(region)) {
			includedSites.add(site);
		}
		
		// append search site
		if (includedSites.size() > 0 ){
			StringBuffer includeSitesQuery = new StringBuffer();
			for (String site : includedSites){
				// The separator goes before every entry except the first.
				if (!includeSitesQuery.toString().isEmpty()){
					includeSitesQuery.append(" OR ");
				}
				includeSitesQuery.append("site:" + site);
			}
			params.add("fq", includeSitesQuery.toString());
			
			System.out.println(params);
			
			solrSearch(params);
		}
		
		writeFooter();
	}
	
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
		
		String site = (String) doc.getFieldValue("site");
		// The sponsored check uses the document's own region, not the feed's.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));
		
		String city = "";
		String country = getCountry(region) ;
		
		if ( location == null){
			location = "";
		}
		
		if(city.isEmpty()){
			// The country name is stripped from the location as a regular expression, e.g.
			// "Amsterdam Netherlands" with country "Netherlands" becomes "Amsterdam".
			city = location.replaceAll(country, "").trim();
		}
		
		String link = "http://www.solnevan.net/job.html?jobRef="+ getOrigJobRef( jobRef ) + "&region=" + region + "&adnetin=" + adnetin ;
		link += "&utm_medium=partner&utm_source=glassdoor";
		// region is the document's field and must be non-null here. au, sg and nl get a sponsored_
		// campaign and every other region gets organic_, e.g. utm_campaign=organic_uk.
		if ( region.equals("au") || region.equals("sg") || region.equals("nl")){
			link += "&utm_campaign=sponsored_" + region;
		} else{
			link += "&utm_campaign=organic_" + region;
		}
		
		String desc         = (String) doc.getFieldValue("description");
		
		// Write XML file here
        fop.write("<result>\r\n".getBytes());
        
        fop.write(("<id>"  + jobRef + "</id>\r\n").getBytes());
        
        fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
        
        fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
        
        // Unlike company, jobSource comes from the document's source field.
        fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("source")) + "]]></jobSource>\r\n").getBytes());

        fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());

        fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());

        fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());

        fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());

        fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

        fop.write("</result>\r\n".getBytes());
        // Counted only after the closing tag is written, so a failed write leaves the job out of
        // totalcount.
        count++;
	}
}
