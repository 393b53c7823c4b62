/*
 * Builds a SimplyHired XML job feed for one region, or for every region when the region is "all".
 * search() writes the header, runs an optional sponsored pass for uk, au and ca, then a direct
 * employer pass, and writes the footer. Both passes append to the same file through one stream. A
 * list of job references already seen makes sure a job returned by both passes is written only
 * once. The footer records count, closes the stream and gzips the file.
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

public class SimplyHiredSearcher extends Searcher{
	private FileOutputStream fop = null;
	/**
	 * Holds raw Solr jobRef values across both passes. Lookup is a linear scan of the list.
	 */
	private List<String> addedJobs = new ArrayList<String>();
	
	protected SimplyHiredSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException{
		super(adnetin, region, postdate, indexPath, xmlPath);
		this.xmlFile = xmlPath+region+"-feeds.xml";
		fop = new FileOutputStream(xmlFile);
	}
	
	@Override
	public void search() throws IOException{
		
		Logger.log(Calendar.getInstance().getTime() + " Start Partnerfeed: SimplyHired Region:" + this.region);
		writeHeader();
		// The sponsored pass runs first, so a job that matches both passes is written with its
		// sponsored-pass output.
		if(region.equals("uk") || region.equals("au") || region.equals("ca")  )
			search(true);
		
		search(false);
		writeFooter();
		if(count==0)
			sendZeroAlert();
		
		Logger.log(Calendar.getInstance().getTime() + " End Partnerfeed: SimplyHired Region:" + this.region);
	}
	
	public void search(boolean sponsored) throws IOException{
		
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		// The region filter is left out for "all", so that pass covers every region.
		if(!"all".equals(region))
			params.add("fq", "region:" + region);

		boolean performSearch = true;
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today()+"]");

		if(sponsored){	//sponsored jobs

			List<String> includedSites = new ArrayList<String>();
			// The sites come from the database for this region. They are OR-joined into one
			// filter, for example "site:a OR site:b".
			for(String site: db.getValidSponsorSites(region)){
				includedSites.add(site);
			}

			//Query partner sites
			if(includedSites.size()>0){
				StringBuffer includeSitesQuery = new StringBuffer();
				for(String site: includedSites){
					if(!includeSitesQuery.toString().isEmpty())
						includeSitesQuery.append(" OR ");
					includeSitesQuery.append("site:" + site);
				}					
				params.add("fq", includeSitesQuery.toString());
			}
			else
				performSearch = false;
		}
		else{							//direct employer jobs
			List<String> includedSites = new ArrayList<String>();

			StringBuffer includeSitesQuery = new StringBuffer();
			includeSitesQuery.append("source: company");
			
			if(includedSites.size()>0){
				for(String site: includedSites){
					if(!includeSitesQuery.toString().isEmpty())
						includeSitesQuery.append(" OR ");
					includeSitesQuery.append("site:" + site);
				}					
			}

			params.add("fq", includeSitesQuery.toString());
		}


		//exclude adnetwork
		List<String> excludedSites = new ArrayList<String>();
		excludedSites.add("feedjobcentralus");
		excludedSites.add("feedbeyondjobs");
		excludedSites.add("feedjobvite");
		excludedSites.add("feedcareerone");
		excludedSites.add("feedziprecruiter");
		excludedSites.add("feedadzuna");
		
		StringBuffer excludeSitesQuery = new StringBuffer();
		for(String site: excludedSites){
			if(!excludeSitesQuery.toString().isEmpty())
				excludeSitesQuery.append(" OR ");
			excludeSitesQuery.append("-site:" + site);
		}
		// The exclusion filter is added to both passes, sponsored and direct employer.
		params.add("fq", excludeSitesQuery.toString());


		if(performSearch)
			solrSearch(params);
	}


	@Override
	protected void writeHeader() throws IOException{
		fop.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n").getBytes());
		fop.write(("<response>\r\n").getBytes());
		fop.write(("<region>"+region+"</region>\r\n").getBytes());
		fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
		fop.write(("<buildDate>"+new Date() + "</buildDate>\r\n").getBytes());
		fop.write(("<jobs>\r\n").getBytes());
	}


	@Override
	protected void writeFooter() throws IOException{
		fop.write(("</jobs>\r\n").getBytes());
		fop.write(("<totalcount>"+count+"</totalcount>\r\n").getBytes());
		fop.write(("</response>\r\n").getBytes());
		fop.close();
		//gzip xml file
		gzip(xmlFile, xmlFile+".gz");
	}

	@Override
	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String jobTitle = (String) doc.getFieldValue("title");
		String location =(String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		String state =(String) doc.getFieldValue("state");
		String jobRef = (String)doc.getFieldValue("jobRef");
		
		// The raw reference is recorded before getJobRef changes it. A repeat still increments
		// count but writes nothing, so the footer total can exceed the number of job elements.
		if(!addedJobs.contains(jobRef))
			addedJobs.add(jobRef);
		else{
			count++;
			return;
		}
		
		jobRef = getJobRef(jobRef, db.isValidSponsoredJobs(site, region));
		
		String city = "";
		String country = getCountry(region);
		
		if(location == null)
			location ="";

		if(state == null)
			state ="";

		if(city.isEmpty())
			city = location.replaceAll(country, "").trim();
		
		// The organic link is the default. It is replaced when the site counts as sponsored for
		// the job's own region field.
		String link = getOrganicLink(jobRef, jobTitle, location);
		
		if(db.isValidSponsoredJobs(site, region)){
			link = "http://www.jobportal.example/job.html?jobRef=" + 
					getOrigJobRef(jobRef) + 
					"&region=" +  region+
					"&adnetin=" + adnetin +
					"&utm_medium=partner" + 
					"&utm_source=simplyhired" +
					"&utm_campaign=sponsored_" + region;
			
		}
		
		String desc=(String) doc.getFieldValue("description");
		
		//limit description length to 500
		if (desc != null && desc.length() > 500){
			// For example, a 620-character description keeps its first 500 characters followed by
			// the suffix. Descriptions of 500 characters or fewer are left unchanged.
			desc = desc.substring(0, 500);
			desc = desc + " ...For Full Jobs Details CLICK:Apply Now";					
		}
		
		fop.write(("<job>\r\n").getBytes());
		fop.write(("<id>"+jobRef+"</id>\r\n").getBytes());
		fop.write(("<job-code>"+jobRef+"</job-code>\r\n").getBytes());
		fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) +"]]></title>\r\n").getBytes());
		fop.write(("<company><name><![CDATA["+ stripNonValidXMLCharacters((String)doc.getFieldValue("company")) +"]]></name></company>\r\n").getBytes());
		fop.write(("<location>\r\n<city><![CDATA[" + stripNonValidXMLCharacters(city) +"]]></city>\r\n").getBytes());
		fop.write(("<state><![CDATA[" + stripNonValidXMLCharacters(state) +"]]></state>\r\n").getBytes());
		fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) +"]]></country>\r\n</location>\r\n").getBytes());
		fop.write(("<link><![CDATA["+link+"]]></link>\r\n").getBytes());
		fop.write(("<detail-url><![CDATA["+link+"]]></detail-url>\r\n").getBytes());
		// The Solr value is turned into text and reformatted from yyyyMMdd to yyyy/MM/dd.
		fop.write(("<postDate>"+DateUtil.reFormat(String.valueOf(doc.getFieldValue("postDate")), "yyyyMMdd", "yyyy/MM/dd")+"</postDate>\r\n").getBytes());
		fop.write(("<description><summary><![CDATA["+stripNonValidXMLCharacters(desc)+"]]></summary></description>\r\n").getBytes());
		fop.write(("</job>\r\n").getBytes());
		
		// Here count rises only after the job element is fully written.
		count++;
	}
}
