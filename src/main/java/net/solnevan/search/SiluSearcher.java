/*
 * Builds a Silu partner XML job feed for one region, keeping only jobs whose location appears in
 * the region's city map loaded from the database. search() runs three Solr passes over the same
 * base filters (direct employer jobs, two preferred sites, then everything else), and each
 * accepted job is appended to one feed file through the shared output stream. count is cumulative
 * across the passes, so each pass's share is found by subtraction. setDb must run before any job
 * is written, since the city map starts empty. writeFooter closes the stream and gzips the file,
 * so no writes can follow it.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.solnevan.db.DB;
import net.solnevan.util.CategoryUtils;
import net.solnevan.util.DateUtil;
import net.solnevan.util.Logger;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SiluSearcher extends Searcher{
	
	/**
	 * Opened in the constructor and shared by the header, job and footer writers until writeFooter
	 * closes it.
	 */
	private FileOutputStream fop = null;
	/**
	 * Starts empty and is filled from the database in setDb. The code treats keys as city names
	 * and matches a job location against either keys or values.
	 */
	private Map<String, String> cjkCities = new HashMap<>();
	
	@Override
	public void setDb(DB db) {
		this.db = db;
		// The city map depends on both the database and the region, so it is reloaded whenever a
		// new database is set.
		loadCjkCities();
	}
	
	protected SiluSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException{
		super(adnetin, region, postdate, indexPath, xmlPath);
		// xmlPath is joined directly to the region, so it needs a trailing path separator; with
		// xmlPath "/out/" and region "cn" the file is "/out/cn-feeds.xml". The constructor creates
		// or truncates this file.
		this.xmlFile = xmlPath +region+"-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}


	private void loadCjkCities(){
		cjkCities = db.getCjkCities(region);
	}
	
	@Override
	public void search() throws IOException{			
		Logger.log(Calendar.getInstance().getTime() + " Strat Partnerfeed: Silu Region:" + this.region);

		writeHeader();
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		params.add("fq", "region:" + region);
		// postdate is parsed as a whole number of days back from today, so a non-numeric value
		// throws NumberFormatException here.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today()+"]");
		
		//exclude career builder sites
		List<String> excludedSites = new ArrayList<String>();
		excludedSites.add("feedcareerbuildercn");
		excludedSites.add("feedcareerbuildercnorganic");

		StringBuffer excludeSitesQuery = new StringBuffer();
		for(String site: excludedSites){
			// The separator is added only once the buffer holds a term, which gives
			// "-site:feedcareerbuildercn OR -site:feedcareerbuildercnorganic".
			if(!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());
		
		
		// Each pass copies the shared base filters and adds only its own filter, so the three
		// passes never see each other's extra filters.
		ModifiableSolrParams compSearchParam = new ModifiableSolrParams(params);
		compSearchParam.add("fq", "source:company");
		solrSearch(compSearchParam);
				
		// count is cumulative, so after this first pass it holds only direct employer jobs.
		int companyJobs= count;
		System.out.println("Direct Employer Jobs:"+companyJobs);
		
		ModifiableSolrParams prefSitesSearchParam = new ModifiableSolrParams(params);
		prefSitesSearchParam.add("fq", "site:feedlinkedin OR site:feedmichaelpagecn_broadbean");
		solrSearch(prefSitesSearchParam);
		
		// For example, if count is 40 after the first pass and 55 after the second, preferredJobs
		// is 15.
		int preferredJobs = count - companyJobs;
		
		System.out.println("Preferential Jobs count:"+preferredJobs);

		ModifiableSolrParams otherSitesSearchParam = new ModifiableSolrParams(params);	
		// The two site exclusions and the company exclusion keep this pass from returning jobs the
		// first two passes already covered.
		otherSitesSearchParam.add("fq", "-site:feedlinkedin");
		otherSitesSearchParam.add("fq", "-site:feedmichaelpagecn_broadbean");
		otherSitesSearchParam.add("fq", "-source:company");
		solrSearch(otherSitesSearchParam);

		int otherJobs = count - companyJobs - preferredJobs;
		
		System.out.println("Other sources jobs:"+otherJobs);
		
		writeFooter();
		
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: Silu Region:" + this.region);
		// The alert is based on jobs actually written, not on Solr hits; jobs dropped by the
		// filters in writeSolrJob are not counted.
		if(count==0)
			sendZeroAlert();
	}
	
	@Override
	protected void writeHeader() throws IOException{
		fop.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n").getBytes());
		fop.write(("<jobs>\r\n").getBytes());
	}
	
	@Override
	protected void writeFooter() throws IOException{
		// The total sits after every job element and just before the closing root tag.
		fop.write(("<totalcount>"+count+"</totalcount>\r\n").getBytes());
		fop.write(("</jobs>\r\n").getBytes());
		fop.close();
		//gzip xml file
		gzip(xmlFile, xmlFile+".gz");
	}
	
	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location =(String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String industry =(String) doc.getFieldValue("category");
		String type = (String) doc.getFieldValue("type");
		// String.valueOf on a missing salary returns the text "null", which the salary check below
		// turns into "".
		String salary = String.valueOf(doc.getFieldValue("salary"));
		String site = (String) doc.getFieldValue("site");
		// The sponsorship lookup runs before any filter. The database call is made again when the
		// link is built further down.
		String jobRef = this.getJobRef((String)doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));
		String desc="";
		
		// Each early return drops the job without writing anything, and count is left unchanged.
		if(location == null)
			return;
		
		if(industry==null){
			// With no category, one is derived from the title; a job is skipped only when that
			// also gives null.
			industry = CategoryUtils.getJobCategory(jobTitle);
			if(industry == null)
				return;
		}
		
		// Both directions are checked, so a location passes whether it equals a map key or a map
		// value.
		if(!cjkCities.containsKey(location) && !cjkCities.containsValue(location))
			return;
		
		// The description is looked up by the jobRef from getJobRef, not by the raw Solr field.
		desc = db.getDescription(jobRef);

		if(desc ==null || desc.isEmpty())
			return;
		
		//replace null with empty string
		if(type == null)
			type = "";
		
		if(salary == null || salary.equals("null"))
			salary = "";
		
		// With the DOTALL flag, each pattern matches when two consecutive question marks appear
		// anywhere in the field, even across line breaks. Any such field drops the whole job.
		if(jobTitle.matches("(?uis).*?\\?\\?.*?")||
			desc.matches("(?uis).*?\\?\\?.*?")||
			location.matches("(?uis).*?\\?\\?.*?")||
			industry.matches("(?uis).*?\\?\\?.*?")||
			type.matches("(?uis).*?\\?\\?.*?")||
			salary.matches("(?uis).*?\\?\\?.*?"))
			return;
		
		// Removes one exact namespace declaration tag. The four patterns after it each delete a
		// label such as "Title:" up to the end of its line, ignoring case, then trim the result.
		desc = desc.replaceAll("<\\?xml:namespace prefix = o ns = \"urn:schemas-microsoft-com:office:office\" />", "");
		desc = desc.replaceAll("(?uis)Title:.*?\n", "");
		desc = desc.replaceAll("(?uis)Location:.*?\n", "");
		desc = desc.replaceAll("(?uis)Other Locations:.*?\n", "");
		desc = desc.replaceAll("(?uis)Job Number:.*?\n", "");
		desc = desc.trim();
		
		String city = "";
		String country = getCountry(region);
		
		city = (String) doc.getFieldValue("location");
		if(city == null)
			city ="";
		
		// The country text is removed as a regex. For example, if location is "Shanghai China" and
		// country is "China", city becomes "Shanghai".
		if(city.isEmpty())
			city = location.replaceAll(country, "").trim();
		
		
		// The location parameter is always sent empty.
		String link = "http://www.jobportal.example/job.html" +
				"?jobRef=" + getOrigJobRef(jobRef) + 
				"&location=" + 
				"&region=" +  region+
				"&adnetin=" + adnetin;		
		link += "&utm_source=" + adnetin;
		link += "&utm_medium=partner" ;
		// The campaign tag carries the region, for example utm_campaign=sponsored_cn for a
		// sponsored job in region "cn".
		if(db.isValidSponsoredJobs(site, region))
			link+= "&utm_campaign=sponsored_" + region;
		else
			link+= "&utm_campaign=organic_" + region;
		
		// The job is counted before its elements are written, so a write failure still leaves it
		// counted.
		count++;
		fop.write(("<job>\r\n").getBytes());
		fop.write(("<jobref>"+jobRef+"</jobref>\r\n").getBytes());
		fop.write(("<title><![CDATA["+stripNonValidXMLCharacters(jobTitle)+"]]></title>\r\n").getBytes());
		fop.write(("<company_name><![CDATA["+stripNonValidXMLCharacters((String)doc.getFieldValue("company"))+"]]></company_name>\r\n").getBytes());
		
		// A city found as a map key is written as "city, mapped value". Otherwise the city is
		// written alone.
		if(this.cjkCities.containsKey(city)){
			fop.write(("<location_city><![CDATA["+stripNonValidXMLCharacters(city)+", " + stripNonValidXMLCharacters(this.cjkCities.get(city)) + "]]></location_city>\r\n").getBytes());
			fop.write(("<location><![CDATA["+stripNonValidXMLCharacters(city)+", " + stripNonValidXMLCharacters(this.cjkCities.get(city)) + "]]></location>\r\n").getBytes());
		}
		else{
			fop.write(("<location_city><![CDATA["+stripNonValidXMLCharacters(city)+"]]></location_city>\r\n").getBytes());
			fop.write(("<location><![CDATA["+stripNonValidXMLCharacters(city)+"]]></location>\r\n").getBytes());
		}
		fop.write(("<job_link><![CDATA["+link+"]]></job_link>\r\n").getBytes());
		fop.write(("<date>"+doc.getFieldValue("postDate")+"</date>\r\n").getBytes());
		fop.write(("<description><![CDATA["+stripNonValidXMLCharacters(desc)+"]]></description>\r\n").getBytes());
		// Sector, position type and salary elements are written only when the value is non-empty.
		// This is why null type and salary were turned into "" earlier.
		if(!industry.isEmpty())
			fop.write(("<sector><![CDATA["+stripNonValidXMLCharacters(industry)+"]]></sector>\r\n").getBytes());
		if(!type.isEmpty())
			fop.write(("<position_type><![CDATA["+stripNonValidXMLCharacters(type)+"]]></position_type>\r\n").getBytes());
		if(!salary.isEmpty())
			fop.write(("<salary><![CDATA["+stripNonValidXMLCharacters(salary)+"]]></salary>\r\n").getBytes());
		fop.write(("</job>\r\n").getBytes());
	}
	
	/**
	 * Writes the same job element from a Lucene document, reading namespaced field names. Unlike
	 * writeSolrJob, it checks no fields for null, and it never looks up the description in the
	 * database.
	 */
	protected void writeJob(Document doc) throws IOException {
		String jobRef = doc.get("net.solnevan.job.jobRef");
		String jobTitle = doc.get("net.solnevan.job.jobTitle");
		String location =doc.get("net.solnevan.job.jobLocation");
		String region = doc.get("net.solnevan.job.region");
		String industry =doc.get("net.solnevan.job.jobCategory");
		String type = doc.get("net.solnevan.job.type");
		String salary = doc.get("net.solnevan.job.salary");
		String desc =doc.get("net.solnevan.job.jobDesc");
		
		if(jobTitle.matches("(?uis).*?\\?\\?.*?")||
				desc.matches("(?uis).*?\\?\\?.*?")||
				location.matches("(?uis).*?\\?\\?.*?")||
				industry.matches("(?uis).*?\\?\\?.*?")||
				type.matches("(?uis).*?\\?\\?.*?")||
				salary.matches("(?uis).*?\\?\\?.*?"))
				return;
		
		if(!cjkCities.containsKey(location) && !cjkCities.containsValue(location))
			return;
		
		// Here count rises once the question-mark and city checks pass, before the description is
		// cleaned.
		count++;
		
		desc = desc.replaceAll("<\\?xml:namespace prefix = o ns = \"urn:schemas-microsoft-com:office:office\" />", "");
		desc = desc.replaceAll("(?uis)Title:.*?\n", "");
		desc = desc.replaceAll("(?uis)Location:.*?\n", "");
		desc = desc.replaceAll("(?uis)Other Locations:.*?\n", "");
		desc = desc.replaceAll("(?uis)Job Number:.*?\n", "");
		desc = desc.trim();
		
		String city = "";
		String country = getCountry(region);
		
		// This reads the plain "location" field, not the namespaced one read above. When that
		// field is absent, the city is the location with the country text removed.
		city = doc.get("location");
		if(city == null)
			city ="";
		
		if(city.isEmpty())
			city = location.replaceAll(country, "").trim();
		
		
		String link = "http://www.jobportal.example/job.html" +
				"?jobRef=" + getOrigJobRef(jobRef) + 
				"&location=" + 
				"&region=" +  region+
				"&adnetin=" + adnetin;
		
		// All three tracking parameters carry the adnetin value. This differs from the partner and
		// sponsored/organic tags used in writeSolrJob.
		link += "&utm_source=" + adnetin;
		link += "&utm_medium=" + adnetin;
		link += "&utm_campaign=" + adnetin;
		
		fop.write(("<job>\r\n").getBytes());
		fop.write(("<jobref>"+jobRef+"</jobref>\r\n").getBytes());
		fop.write(("<title><![CDATA["+stripNonValidXMLCharacters(jobTitle)+"]]></title>\r\n").getBytes());
		fop.write(("<company_name><![CDATA["+stripNonValidXMLCharacters(doc.get("net.solnevan.job.company"))+"]]></company_name>\r\n").getBytes());
		
		if(this.cjkCities.containsKey(city)){
			fop.write(("<location_city><![CDATA["+stripNonValidXMLCharacters(city)+", " + stripNonValidXMLCharacters(this.cjkCities.get(city)) + "]]></location_city>\r\n").getBytes());
			fop.write(("<location><![CDATA["+stripNonValidXMLCharacters(city)+", " + stripNonValidXMLCharacters(this.cjkCities.get(city)) + "]]></location>\r\n").getBytes());
		}
		else{
			fop.write(("<location_city><![CDATA["+stripNonValidXMLCharacters(city)+"]]></location_city>\r\n").getBytes());
			fop.write(("<location><![CDATA["+stripNonValidXMLCharacters(city)+", " + stripNonValidXMLCharacters(this.cjkCities.get(city)) + "]]></location>\r\n").getBytes());
		}
		fop.write(("<job_link><![CDATA["+link+"]]></job_link>\r\n").getBytes());
		fop.write(("<date>"+doc.get("net.solnevan.job.postDate")+"</date>\r\n").getBytes());
		fop.write(("<description><![CDATA["+stripNonValidXMLCharacters(desc)+"]]></description>\r\n").getBytes());
		if(!industry.isEmpty())
			fop.write(("<sector><![CDATA["+stripNonValidXMLCharacters(industry)+"]]></sector>\r\n").getBytes());
		if(!type.isEmpty())
			fop.write(("<position_type><![CDATA["+stripNonValidXMLCharacters(type)+"]]></position_type>\r\n").getBytes());
		if(!salary.isEmpty())
			fop.write(("<salary><![CDATA["+stripNonValidXMLCharacters(salary)+"]]></salary>\r\n").getBytes());
		fop.write(("</job>\r\n").getBytes());
		
	}

}
