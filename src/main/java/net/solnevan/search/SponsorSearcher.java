/*
 * Builds an XML feed file of sponsored job listings for one region from a Solr query. The
 * constructor opens the output file. search writes the header, adds filter queries for region,
 * posting-date window and allowed or blocked sites, and runs the inherited solrSearch. writeFooter
 * then writes the total and closes the stream. writeSolrJob writes one result element per Solr
 * document and raises the inherited count that writeFooter reports. The stream is opened once and
 * closed in writeFooter, so each instance produces one feed, and a second search call would write
 * to a closed stream.
 */
package net.solnevan.search;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.solnevan.util.DateUtil;

import org.apache.lucene.document.Document;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class SponsorSearcher extends Searcher {

    /**
     * Feed output stream, opened in the constructor and closed by writeFooter; every write method
     * appends to it.
     */
    private FileOutputStream fop = null;

    protected SponsorSearcher(String adnetin, String region, String postdate,
            String indexPath, String xmlPath) throws IOException {
        super(adnetin, region, postdate, indexPath, xmlPath);
        // The path is plain concatenation, so xmlPath needs its trailing separator: xmlPath
        // "/feeds/" and region "uk" give "/feeds/uk-feeds.xml".
        xmlFile = xmlPath + region + "-feeds.xml";
        // Opening the stream truncates any existing file at that path, so the feed is rebuilt from
        // scratch on each run.
        fop = new FileOutputStream(xmlFile);
    }

    public void search() throws IOException
    {
        // The header goes out before postdate is parsed, so a non-numeric postdate makes parseInt
        // throw NumberFormatException after the header is already in the file.
        writeHeader();

        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set("q", "*:*");

        // Region "all" adds no region filter, so every region passes; any other value filters on
        // it exactly, e.g. region:uk.
        if(!"all".equals(region)){
        params.add("fq", "region:" + region);
        }

        // postdate
        params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(postdate)) + " TO " + DateUtil.today() + "]");

            // Whitelist sites
            List<String> includedSites = new ArrayList<String>();

            // Hard coded the valid sponsor sites that don't fit the standard
            if ("au".equals(region)){
                // For "au" these four sites are whitelisted on top of whatever the database
                // returns; a site in both lists only repeats an OR term.
                includedSites.add("feedmycareerau");
                includedSites.add("feedcareerone");
                includedSites.add("feedefau");
                includedSites.add("feedrigzone");
            }
            
            // The database's sponsor sites for the region are appended; the returned list is
            // iterated directly, so it must not be null.
            for (String site : db.getValidSponsorSites(region))
                includedSites.add(site);

            StringBuffer includeSitesQuery = new StringBuffer();
            // Joins the whitelist into one filter, e.g. sites a and b give "site:a OR site:b"; the
            // emptiness check puts " OR " only between terms.
            for (String site : includedSites) {
                if (!includeSitesQuery.toString().isEmpty())
                    includeSitesQuery.append(" OR ");
                includeSitesQuery.append("site:" + site);
            }

            // Solr intersects separate fq parameters, so a job must match the region, the date
            // window and at least one whitelisted site.
            params.add("fq", includeSitesQuery.toString());
 

        // Blacklist Sites that we don't want
        List<String> excludedSites = new ArrayList<String>();
        // With one entry the filter built below is just "-site:feedbeyondjobs"; each further entry
        // would be appended as " OR -site:name".
        excludedSites.add("feedbeyondjobs");

        StringBuffer excludeSitesQuery = new StringBuffer();
        for (String site : excludedSites) {
            if (!excludeSitesQuery.toString().isEmpty())
                excludeSitesQuery.append(" OR ");
            excludeSitesQuery.append("-site:" + site);
        }

        params.add("fq", excludeSitesQuery.toString());

        // Prints the full parameter set, including every filter, to standard output on each run.
        System.out.println(params.toString());
        // With no whitelisted site no query runs, as an empty fq would let every job through.
        if (includedSites.size() > 0)
            solrSearch(params);

        // Runs even when no query was made, so an empty feed still gets its total and closing tag,
        // and the stream is closed.
        writeFooter();
    }

    /**
     * Same query as search() but without the hard-coded au sites or the blacklist; it filters on
     * the region and postdate parameters, while writeHeader still prints the instance fields.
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

             
            for (String site : db.getValidSponsorSites(region))
            includedSites.add(site);

            // With no database sponsor sites no query runs, and the feed holds only header and
            // footer.
            if(includedSites.size()>0){
            StringBuffer includeSitesQuery = new StringBuffer();
            for (String site : includedSites) {
                if (!includeSitesQuery.toString().isEmpty())
                    includeSitesQuery.append(" OR ");
                includeSitesQuery.append("site:" + site);
            }

            params.add("fq", includeSitesQuery.toString());
            solrSearch(params);
            }

        writeFooter();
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
    }

    /**
     * Writes one result element for a Solr hit and counts it; the local region comes from the
     * document and shadows the instance field, so the country and link use the job's own region.
     */
    protected void writeSolrJob(SolrDocument doc) throws IOException
    {  	
        String jobTitle = (String) doc.getFieldValue("title");
        String location = (String) doc.getFieldValue("location");
        String region = (String) doc.getFieldValue("region");
        // city starts empty, so the branch below always derives it from location.
        String city = "";
        String country = getCountry(region);
        String site = (String) doc.getFieldValue("site");
        
        // getJobRef is told whether this site counts as sponsored for the job's region; its result
        // fills <id> and, through getOrigJobRef, the link.
        String jobRef = getJobRef((String) doc.getFieldValue("jobRef"), db.isValidSponsoredJobs(site, region));

        if (location == null)
            location = "";
        // replaceAll treats country as a regular expression: location "Perth Australia" with
        // country "Australia" gives city "Perth".
        if (city.isEmpty())
            city = location.replaceAll(country, "").trim();

        String link = "http://www.jobsite.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&region=" + region + "&adnetin=" + adnetin;
        // The tracking parameters mark the link as a sponsored partner link with the region in the
        // campaign name, e.g. sponsored_uk.
        link = link + "&utm_source=" + adnetin + "&utm_medium=partner" + "&utm_campaign=sponsored_" + region;

        String desc = (String) doc.getFieldValue("description");

        fop.write("<result>\r\n".getBytes());
        fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
        // Text fields go inside CDATA after stripNonValidXMLCharacters; id and postDate are
        // written without CDATA, and the link is not stripped.
        fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
        fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></company>\r\n").getBytes());
        // jobSource repeats the company value.
        fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters((String) doc.getFieldValue("company")) + "]]></jobSource>\r\n").getBytes());
        fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city)+ "]]></city>\r\n").getBytes());
        fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
        fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
        // A missing postDate prints as "null".
        fop.write(("<postDate>" + String.valueOf(doc.getFieldValue("postDate")) + "</postDate>\r\n").getBytes());
        fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

        fop.write("</result>\r\n".getBytes());
        // Counted only after the closing tag is written, so a write that throws leaves the hit out
        // of the total.
        count++;
    }

    /**
     * Writes one result from a Lucene document using its namespaced stored fields; unlike
     * writeSolrJob it does not raise count, so these results are not included in <totalcount>.
     */
    protected void writeJob(Document doc) throws IOException
    {
        String jobRef = doc.get("net.solnevan.job.jobRef");
        String jobTitle = doc.get("net.solnevan.job.jobTitle");
        String location = doc.get("net.solnevan.job.jobLocation");
        String region = doc.get("net.solnevan.job.region");
        String city = "";
        String country = getCountry(region);

        // city comes from the stored "location" field, and is derived from the job location only
        // when that is empty.
        city = doc.get("location");

        if (location == null)
            location = "";
        if (city.isEmpty())
            city = location.replaceAll(country, "").trim();

        String link = "http://www.jobsite.example/job.html?jobRef=" + getOrigJobRef(jobRef) + "&location=" + "" + "&region=" + region + "&adnetin=" + adnetin;
        // Here all three tracking parameters carry adnetin, unlike the sponsored values used for
        // Solr hits.
        link = link + "&utm_source=" + adnetin + "&utm_medium=" + adnetin + "&utm_campaign=" + adnetin;

        String desc = doc.get("net.solnevan.job.jobDesc");

        fop.write("<result>\r\n".getBytes());
        fop.write(("<id>" + jobRef + "</id>\r\n").getBytes());
        fop.write(("<title><![CDATA[" + stripNonValidXMLCharacters(jobTitle) + "]]></title>\r\n").getBytes());
        fop.write(("<company><![CDATA[" + stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></company>\r\n").getBytes());
        fop.write(("<jobSource><![CDATA[" + stripNonValidXMLCharacters(doc.get("net.solnevan.job.company")) + "]]></jobSource>\r\n").getBytes());
        fop.write(("<city><![CDATA[" + stripNonValidXMLCharacters(city)+ "]]></city>\r\n").getBytes());
        fop.write(("<country><![CDATA[" + stripNonValidXMLCharacters(country) + "]]></country>\r\n").getBytes());
        fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
        fop.write(("<postDate>" + doc.get("net.solnevan.job.postDate") + "</postDate>\r\n").getBytes());
        fop.write(("<summary><![CDATA[" + stripNonValidXMLCharacters(desc) + "]]></summary>\r\n").getBytes());

        fop.write("</result>\r\n".getBytes());
    }
}
