/*
 * Builds a partner job feed as XML for one region from Solr, then compresses it. search loads the
 * region's sponsor sites into sponsoredSites, and writeSolrJob reads that list for each result's
 * <sponsored> flag, so the list must be loaded before any result is written. For regions other
 * than usa, search builds the date, region, blacklist and whitelist filters itself. For usa it
 * passes a site whitelist to the three-argument search. Both paths write the header first and end
 * in writeFooter, which closes the stream and calls gzip, so an instance produces one feed.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.solnevan.util.DateUtil;
import net.solnevan.util.FullListUtils;
import net.solnevan.util.Logger;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class XpatJobsSearcher extends Searcher {

    /**
     * Feed stream opened in the constructor and closed in writeFooter before compression.
     */
    private FileOutputStream fop = null;
    /**
     * Set by search(); writeSolrJob reads it for every result, so it must not be null by the time
     * results are written.
     */
    private List<String>  sponsoredSites = null;

    protected XpatJobsSearcher(String adnetin, String region, String postdate,
            String indexPath, String xmlPath) throws IOException {
        super(adnetin, region, postdate, indexPath, xmlPath);
        // The path is xmlPath plus region plus "-feeds.xml", e.g. "uk-feeds.xml" under xmlPath,
        // which needs its trailing separator; opening the stream truncates any earlier file there.
        xmlFile = xmlPath + region + "-feeds.xml";
        fop = new FileOutputStream(xmlFile);
    }

    public void search() throws IOException
    {
    	Logger.log(Calendar.getInstance().getTime() +  " Start Partnerfeed: Xpatjobs Region:" + region);
    	
    	sponsoredSites = db.getValidSponsorSites(region); 
    	
    	// Removing this site means its results get <sponsored>false</sponsored> even though the
    	// database lists it as a sponsor.
    	sponsoredSites.remove("feedcareersma");
    	
        // usa skips this path and takes the whitelist branch below.
        if (!region.equals("usa")) {
        writeHeader();

        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("q", "*:*");

        // postdate
        params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");
        
        // Region "all" adds no region filter.
        if(!"all".equals(region)){
        params.add("fq", "region:" + region);
        }        

            // Whitelist sites
            List<String> includedSites = new ArrayList<String>();

            for (String site : db.getValidSponsorSites(region))
                includedSites.add(site);

        // Blacklist Sites that we don't want
            
        List<String> excludedSites = new ArrayList<String>();
        // Three sites are blacklisted; the joined filter reads "-site:feedcareerone OR
        // -site:feedcarecareer OR -site:feedspotjobs".
        excludedSites.add("feedcareerone");
        excludedSites.add("feedcarecareer");
        excludedSites.add("feedspotjobs");

        StringBuffer excludeSitesQuery = new StringBuffer();
        for (String site : excludedSites) {
            if (!excludeSitesQuery.toString().isEmpty())
                excludeSitesQuery.append(" OR ");
            excludeSitesQuery.append("-site:" + site);
        }
         

        params.add("fq", excludeSitesQuery.toString());
            
        // For au the query runs without a site whitelist, so any site that is not blacklisted can
        // appear within the region and date window.
        if(region.equals("au") || region.equals("usa")){
            Logger.log("xpatjobs - region:" + region);
    	solrSearch(params);
        }
        else{
            // Other regions need at least one database sponsor site; with none, no query runs and
            // the feed has only header and footer.
            if(includedSites.size()>0){
            StringBuffer includeSitesQuery = new StringBuffer();
            // Joins the whitelist as "site:a OR site:b", with " OR " only between terms.
            for (String site : includedSites) {
                if (!includeSitesQuery.toString().isEmpty())
                    includeSitesQuery.append(" OR ");
                includeSitesQuery.append("site:" + site);
            }

            params.add("fq", includeSitesQuery.toString());  
            Logger.log("xpatjobs - region:" + region);
            solrSearch(params);
            }
        }

        // Closes and compresses the feed even when no query ran.
        writeFooter();
        }
        else
        {
        	// For usa the sites come from the permalink whitelist in FullListUtils instead of the
        	// database.
        	Set<String> s = FullListUtils.getPermalinkWhitelist();
        	String[] sites = s.toArray(new String[0]);
        	search(sites, region, postdate);
        }
        Logger.log(Calendar.getInstance().getTime() +  " End Partnerfeed: Xpatjobs Region:" + region);
    }

    
    protected void writeHeader() throws IOException
    {
        fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes());
        fop.write("<response>\r\n".getBytes());
        
        fop.write(("<region>" + region + "</region>\r\n").getBytes());
        fop.write(("<postDatePeriod>" + postdate + "</postDatePeriod>\r\n").getBytes());
        fop.write(("<buildDate>" + new Date() + "</buildDate>\r\n").getBytes());
    }
    
    protected void writeFooter() throws IOException
    {
        fop.write(("<totalcount>" + count + "</totalcount>\r\n").getBytes());
        fop.write("</response>\r\n".getBytes());
        fop.close();
        
        // gzip runs after close so the compressed copy is made from the complete file; it gets the
        // feed path and the same path with ".gz" appended.
        gzip(xmlFile, xmlFile + ".gz");
    }
    
    /**
     * Writes a feed that whitelists the given sites plus, outside usa, the region's database
     * sponsor sites; the blacklist is not applied. It filters on the region and postdate
     * parameters while writeHeader prints the fields, and its results need sponsoredSites already
     * set by search().
     */
    public void search(String[] sites, String region, String postdate) throws IOException
    {
        writeHeader();

        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("q", "*:*");

        if(!"all".equals(region)){
        params.add("fq", "region:" + region);
        }

        // postdate
        params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

            // Whitelist sites
            List<String> includedSites = new ArrayList<String>();

            for (String site : sites)
            includedSites.add(site);
            
            if(!region.equals("usa")){
            for (String site : db.getValidSponsorSites(region))
            includedSites.add(site);
            }

            // An empty whitelist skips the query, because without the site filter every job in the
            // window would be listed.
            if(includedSites.size()>0){
            StringBuffer includeSitesQuery = new StringBuffer();
            for (String site : includedSites) {
                if (!includeSitesQuery.toString().isEmpty())
                    includeSitesQuery.append(" OR ");
                includeSitesQuery.append("site:" + site);
            }

            params.add("fq", includeSitesQuery.toString());
            System.out.println(params);
            solrSearch(params);
            }

        writeFooter();
    }
    
    /**
     * Writes one result with industry, type and sponsored flag; region here is the document's and
     * shadows the instance field.
     */
    protected void writeSolrJob(SolrDocument doc) throws IOException {

        String jobTitle = (String) doc.getFieldValue("title");
        String location = (String) doc.getFieldValue("location");
        String region = (String) doc.getFieldValue("region");

        String industry = (String) doc.getFieldValue("category");
        String type = (String) doc.getFieldValue("type");
        String site = (String) doc.getFieldValue("site");

        // A missing category becomes empty, so the industry element is skipped below.
        if (industry == null) {
            industry = "";
        }

        String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));

        String city = "";
        String country = getCountry(region);

        if (location == null) {
            location = "";
        }
        if (city.isEmpty()) {
            // replaceAll treats country as a regular expression: location "Perth Australia" with
            // country "Australia" gives city "Perth".
            city = location.replaceAll(country, "").trim();
        }

        // The organic link is the default; the block below replaces it with a tracked sponsored
        // link when its condition holds.
        String link = getOrganicLink(jobRef, location);

        // Sponsored links for all UK jobs and for valid sponsored jobs outside the USA
        if (!region.equals("usa") && (region.equals("uk") || (db.isValidSponsoredJobs(site, region) && !site.equals("feedcareersma"))))
        {
        // A uk job always gets this link and a usa job never does; jobs from other regions get it
        // only when the site is a valid sponsored site other than the one removed from
        // sponsoredSites.
        link = "http://www.jobsite.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin;
        link = link + "&utm_source=" + adnetin + "&utm_medium=partner" + "&utm_campaign=sponsored_" + region;
        }
        

        String desc = (String) doc.getFieldValue("description");

        // count rises before anything is written, so a hit whose write throws is still included in
        // <totalcount>.
        count++;
        fop.write("<result>\r\n".getBytes());
        fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
        fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
        fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
        fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());
        fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city) + "]]></city>\r\n").getBytes());
        fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
        fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
        fop.write(("<postDate>" + doc.getFieldValue("postDate") + "</postDate>\r\n").getBytes());
        fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

        if (!industry.isEmpty()) {
            // The category is replaced by its feed label from the mapping method below and is not
            // passed through stripNonValidXMLCharacters.
            fop.write(("<industry><![CDATA[" + getXpatjobsCategory(industry) + "]]></industry>\r\n").getBytes("UTF-8"));
        }
        // A missing or empty type defaults to Full-time.
        if (type != null && !type.isEmpty())
        {
            fop.write(("<type><![CDATA[" + stripNonValidXMLCharacters(type) + "]]></type>\r\n").getBytes());
        }
        else
        {
            fop.write("<type><![CDATA[Full-time]]></type>\r\n".getBytes());
        }
        
        // The flag follows the list loaded by search(), which can differ from the sponsored-link
        // test above, e.g. for uk jobs.
        if (sponsoredSites.contains(site))
        	fop.write(("<sponsored>true</sponsored>\r\n").getBytes());
        else
        	fop.write(("<sponsored>false</sponsored>\r\n").getBytes());
        
        fop.write("</result>\r\n".getBytes());
    }

    /**
     * Lucene documents produce no output in this feed.
     */
    protected void writeJob(Document doc) throws IOException {}

    
    /**
     * Maps a category to a feed label by case-sensitive substring tests in order, so the first
     * match wins: "Sales and Marketing" contains "Marketing", which is tested before "Sales", and
     * becomes "Marketing & Communications". Legal, Sales and Telecommunications categories pass
     * through unchanged, and anything unmatched becomes "other".
     */
    private String getXpatjobsCategory(String category) 
    {
        if (category.contains("Accounting")) {
            return "Finance & Accounting";
        }
        else if (category.contains("Construction and Facilities")) {
            return "Construction & Trades";
        }
        else if (category.contains("Creative and Design")) {
                return "Creative Industries";
            }
        else if (category.contains("Customer Service and Call Centre")) {
                return "Customer Service & Support";
            }
        else if (category.contains("Education and Training")) {
            return "Education";
        }
        else if (category.contains("Engineering and Architecture") || category.contains("Manufacturing and Operations")) {
                return "Engineering & Manufacturing";
            }
        else if (category.contains("Accounting")) {
                return "Finance & Accounting";
            }
        else if (category.contains("Government and Military")) {
            return "Government & Charity ";
        }
        else if (category.contains("Healthcare")) {
                return "Healthcare & Pharma ";
            }
        else if (category.contains("Hospitality and Travel")) {
                return "Travel & Tourism ";
            }
        else if (category.contains("Human Resources")) {
                return "HR & Recruitment";
            }
        else if (category.contains("Information Technology") || category.contains("Internet and New Media")) {
            return "IT & Internet & Media";
        }
        else if (category.contains("Transportation and Logistics")) {
                return "Logistics";
            }
        else if (category.contains("Management Consulting")) {
                return "Management";
            }
        else if (category.contains("Advertising and Public Relations")|| category.contains("Marketing")) {
                return "Marketing & Communications";
            }
        else if (category.contains("Security and Protective")) {
            return "Secretarial & Office";
        }
        else if (category.contains("Legal")) {
                return category;
            }
        else if (category.contains("Sales")) {
                return category;
            }
        else if (category.contains("Telecommunications")) {
                return category;
            }
        else{
        	return "other";
        }
       }    
}
