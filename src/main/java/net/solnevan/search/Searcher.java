/*
 * Builds partner job feeds from Solr search results. getSearcher picks a concrete subclass by the
 * adnetin key and hands it the DB before returning it, so db is null until then. Subclasses
 * implement search, writeHeader, writeFooter and writeSolrJob, and can call solrSearch, which
 * pages through Solr hits and passes each job not yet written to writeSolrJob. The jobrefs set is
 * shared by every solrSearch call on one instance, so a job is written at most once per searcher.
 * The static and instance helpers escape text, map region codes to country names, build tracking
 * links and gzip finished files.
 */
package net.solnevan.search;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.solnevan.db.DB;
import net.solnevan.partner.solr.SolrConfig;
import net.solnevan.partner.solr.SolrServerHolder;
import net.solnevan.util.Logger;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

public abstract class Searcher
{
  protected String indexPath = null;
  protected String region = null;
  protected String postdate = null; 
  protected String adnetin = null;
  protected String xmlPath = null;
  protected String xmlFile = null;
  protected int count = 0;
  protected DB db = null;
  /**
   * Created empty in the constructor and private, so subclasses cannot reach it.
   */
  private List<String> ids = null;
  /**
   * Job refs already passed to writeSolrJob by this instance; it is never cleared, so a later
   * solrSearch call skips refs written by an earlier one.
   */
  private HashSet<String> jobrefs = new HashSet<>();

  /**
   * Matching is exact and case-sensitive, so "ExpatJobs" and "xpatjobs" are different keys. Both
   * "cyberspace…" keys give the same class. Any other key, null included, falls through to
   * SponsorSearcher.
   */
  public static Searcher getSearcher(String adnetin, String region, String postdate, String indexPath, String xmlPath,DB db) throws IOException 
  {
    Searcher searcher = null;
    if ("olx".equals(adnetin))
    {
        searcher = new OLXSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("hktech".equals(adnetin))
    {
      searcher = new HKTechSearcher(adnetin, region, postdate, indexPath, xmlPath);
      searcher.setDb(db);
    }
    else if ("glassdoor".equals(adnetin))
    {
        searcher = new GlassdoorSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("ExpatJobs".equals(adnetin))
    {
        searcher = new ExpatJobsSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("backpage".equals(adnetin))
    {
        searcher = new BackpageSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("silu".equals(adnetin))
    {
      searcher = new SiluSearcher(adnetin, region, postdate, indexPath, xmlPath);
      searcher.setDb(db);
    }
    else if ("alljobs.com.au".equals(adnetin))
    {
        searcher = new AllJobsSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jobs.com.sg".equals(adnetin))
    {
        searcher = new JobscomsgSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("xpatjobs".equals(adnetin))
    {
        searcher = new XpatJobsSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("expatcareers".equals(adnetin))
    {
        searcher = new ExpatcareersSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("simplyhired".equals(adnetin))
    {
        searcher = new SimplyHiredSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("sem".equals(adnetin))
    {
        searcher = new SEMSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jobandtalent".equals(adnetin))
    {
        searcher = new JobAndTalenSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("mitula".equals(adnetin))
    {
        searcher = new MitulaSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jooble".equals(adnetin))
    {
        searcher = new JoobleSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("locanto".equals(adnetin))
    {
        searcher = new LocantoSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("asiaxpat".equals(adnetin))
    {
        searcher = new AsiaXPATSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jobdiagnosis".equals(adnetin))
    {
        searcher = new JobdiagnosisSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jobspotting".equals(adnetin))
    {
        searcher = new JobspottingSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("cyberspacerecruitrapido".equals(adnetin))
    {
        searcher = new CyberspacejobsSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("cyberspacecareerjet".equals(adnetin))
    {
        searcher = new CyberspacejobsSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("jobomas".equals(adnetin))
    {
        searcher = new JobomasSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else if ("myjobhelper".equals(adnetin))
    {
        searcher = new MyJobhelperSearcher(adnetin, region, postdate, indexPath, xmlPath);
        searcher.setDb(db);
    }
    else
    {
      searcher = new SponsorSearcher(adnetin, region, postdate, indexPath, xmlPath);
      searcher.setDb(db);
    }
    return searcher;
  }
  
  /**
   * Only stores the arguments; the DB is set later through setDb.
   */
  protected Searcher(String adnetin, String region, String postdate, String indexPath, String xmlPath) throws IOException
  {
    this.adnetin = adnetin;
    this.region = region;
    this.postdate = postdate;
    this.indexPath = indexPath;
    this.xmlPath = xmlPath;
    ids = new ArrayList<>();
  }
  
  public void setDb(DB db)
  {
    this.db = db;
  }
  
  public abstract void search() throws IOException;
  
  
  /**
   * Pages through every hit of params, sorted by jobRef, and hands each new job to writeSolrJob. A
   * SolrServerException, on the count query or on a page, ends the run with an IOException.
   */
  protected void solrSearch(final SolrParams params) throws IOException
  {

      SolrServer server = SolrServerHolder.getNormalSolrServer();
      ModifiableSolrParams mParams = new ModifiableSolrParams(params);
      mParams.set("shard", SolrConfig.getShard());
      // Saved before the count query overwrites rows with 0, because it is later used as a cap on
      // the number of jobs.
      String rows=mParams.get("rows");
      
      // first query only fetches the hit count
      QueryResponse response = new QueryResponse();
      try
      {
        mParams.set(CommonParams.ROWS, "0");
        response = server.query(mParams);
      }
      catch (SolrServerException e)
      {
        e.printStackTrace();
        Logger.log("No response from solr server");
        throw new IOException(e);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // With rows=0 only numFound is useful here; it sets how far the paging loop runs before the
      // first real page arrives.
      SolrDocumentList docs = response.getResults();
      long totalHits = docs.getNumFound(); 
      int currentIndex = 0;
      long tenth=totalHits/10;
      while (currentIndex < totalHits)
      {
          
        // The check runs before each page, so a silu run stops at a page boundary once count
        // passes 30000. count is not changed in this class.
        if(adnetin.equals("silu") && count > 30000)  break;
        try
        {
          
          // Pages hold DOCS_PER_RUN (100) docs at start offsets 0, 100, 200 and so on. A fixed
          // sort on jobRef keeps the order the same from one page to the next.
          mParams.set(CommonParams.ROWS, DOCS_PER_RUN);
          mParams.set(CommonParams.START, currentIndex);
          mParams.set(CommonParams.SORT, "jobRef asc");
          response = server.query(mParams);
         
        }
        catch (SolrServerException e)
        {
          e.printStackTrace();
          Logger.log(e.getMessage() + " Retrying..");
          // The run ends on the first failed page, so a partial feed is not taken for a whole one.
          throw new IOException(e);
        }
        docs = response.getResults();
        // numFound is read again on each page, so the loop bound follows the index if its size
        // changes during the run.
        totalHits = docs.getNumFound();
        // a "rows" parameter given by the caller caps the number of jobs written
        if(rows!=null&&!rows.isEmpty())
        {
            // Example: rows "500" with 2345 hits sets totalHits to 500. The loop then stops after
            // five pages of 100, because currentIndex reaches 500.
            if(totalHits> Integer.parseInt(rows))
            {
                totalHits=Integer.parseInt(rows);
            }
        }
        // Example: 2345 hits gives tenth = 234, so progress is logged at indexes 234, 468 and so
        // on. With fewer than 10 hits tenth is 0 and nothing is logged.
        tenth=totalHits/10;
        for (SolrDocument doc : docs)
        {
        	// skip jobs already written in this run
        	if(!jobrefs.add((String)doc.getFieldValue("jobRef")))
        	{
        		// A skipped duplicate still advances currentIndex, so the loop still reaches
        		// totalHits and ends.
        		currentIndex++;
        		continue;
        	}
            writeSolrJob(doc);
            currentIndex++;
            // This check sits after the write, so progress is never logged for an index that lands
            // on a skipped duplicate.
            if(tenth>0&&currentIndex%tenth==0)
            {
            // Example: index 468 of 2345 logs "Completed 19.96 %".
            float percentageCompleted=((float)currentIndex)/totalHits* 100;
            Logger.log("Completed " + new DecimalFormat("0.00").format(percentageCompleted) + " %");
            }
        }
      }
  }
  
  /**
   * Subclasses write the feed's opening and closing markup around the jobs.
   */
  protected abstract void writeHeader() throws IOException;
  
  protected abstract void writeFooter() throws IOException;
  
  /**
   * Called once per new jobRef, in jobRef order.
   */
  protected abstract void writeSolrJob(SolrDocument doc) throws IOException;
      
  /**
   * Escaping runs first, so a literal "&nbsp;" in the input turns into "&amp;nbsp;" and is then
   * removed. A curly apostrophe becomes a plain one before the escaping.
   */
  protected String stripNonValidXMLCharacters(String in)
  {
    if (in == null) {
      return "";
    }
    in = StringEscapeUtils.escapeHtml(in.replaceAll("’", "'"));
    return in.replaceAll("&amp;nbsp;", "");
  }
  
  /**
   * Each code is checked separately, and because the codes differ at most one can match. An
   * unknown or null region gives "". For example, "usa" maps to "US".
   */
  protected static String getCountry(String region)
  {
    String country = "";
    if ("au".equals(region)) {
      country = "Australia";
    }
    if ("cn".equals(region)) {
      country = "China";
    }
    if ("ca".equals(region)) {
      country = "Canada";
    }
    if ("hk".equals(region)) {
      country = "Hong Kong";
    }
    if ("ind".equals(region)) {
      country = "India";
    }
    if ("jp".equals(region)) {
      country = "Japan";
    }
    if ("mly".equals(region)) {
      country = "Malaysia";
    }
    if ("nz".equals(region)) {
      country = "New Zealand";
    }
    if ("th".equals(region)) {
      country = "Thailand";
    }
    if ("uk".equals(region)) {
      country = "United Kingdom";
    }
    if ("usa".equals(region)) {
      country = "US";
    }
    if ("vn".equals(region)) {
      country = "Vietnam";
    }
    
    if ("ph".equals(region)) {
        country = "Philippines";
      } 
    if ("sg".equals(region)) {
        country = "Singapore";
      }
    
    if ("nl".equals(region)) {
        country = "Netherlands";
      } 
    if ("irl".equals(region)) {
        country = "Ireland";
      }
    if ("sa".equals(region)) {
        country = "Saudi Arabia";
      }
    if ("ae".equals(region)) {
        country = "UAE";
      }
    if ("qa".equals(region)) {
        country = "Qatar";
      }
    if ("bh".equals(region)) {
        country = "Bahrain";
      }
    if ("kw".equals(region)) {
        country = "Kuwait";
      }
    if ("om".equals(region)) {
        country = "Oman";
      }
    if ("jo".equals(region)) {
        country = "Jordan";
      }
    return country;
  }
  
  /**
   * Example: title "Senior Java Developer" and location "Sydney, NSW" give the segment
   * "senior-java_sydney-nsw_jobs". The ref is then cut to 16 characters and the link gets the
   * source and utm tags for this adnetin and region. A null title or location throws a
   * NullPointerException.
   */
  protected String getOrganicLink(String jobRef, String title,String location) throws UnsupportedEncodingException
  {
    StringBuffer urlTail = new StringBuffer();
   
    // first two words of the title, then first two words of the location
    String[] words = title.split(" ");
    int wordLen = 2;
    // A title with no spaces, or an empty title, yields one word. Two spaces in a row yield an
    // empty word, so "a  b" gives "a-".
    if (words.length < 2) {
      wordLen = words.length;
    }
    for (int loopi = 0; loopi < wordLen; loopi++) {
	
       urlTail.append(words[loopi]);
      if (loopi < wordLen - 1) {
        urlTail.append("-");
      }
    }
    urlTail.append("_");
    // Commas and hyphens are removed before splitting, so "Sydney, NSW" splits into "Sydney" and
    // "NSW".
    location=location.replaceAll(",", "");
    location=location.replaceAll("-", "");
    words=location.split(" ");
    wordLen = 2;
    if (words.length < 2) {
        wordLen = words.length;
      }


    for (int loopi = 0; loopi < wordLen; loopi++) {
    
       urlTail.append(words[loopi]);
      if (loopi < wordLen - 1) {
        urlTail.append("-");
      }
    } 

    urlTail.append("_jobs");
    String urlAppend = urlTail.toString().toLowerCase();
    // Slashes become hyphens before encoding so they are not encoded as %2F.
    urlAppend = urlAppend.replaceAll("/", "-");
    urlAppend = urlAppend.replaceAll("\\?", "");
    // Any other character a path segment cannot hold as it is, such as #, & or %, is percent-encoded.
    urlAppend = URLEncoder.encode(urlAppend, "UTF-8");
    jobRef = getOrigJobRef(jobRef);
    return "http://www.solnevan.net/job/" + urlAppend + "/" + jobRef + "?source=" + this.adnetin + "&utm_source=" + this.adnetin + "&utm_medium=partner&utm_campaign=organic_" + this.region;
  }
  
  
  /**
   * Links to the search page by job ref instead of a slug; the location argument is not used.
   */
  protected String getOrganicLink(String jobRef,String location)
  {
    jobRef = getOrigJobRef(jobRef);

    return "http://www.solnevan.net/search.html?jobRef=" + jobRef + "&source=" + this.adnetin + "&utm_source=" + this.adnetin + "&utm_medium=partner&utm_campaign=organic_" + this.region;
  }
  
  /**
   * Cuts the ref back to its first 16 characters, which removes the "0" that getJobRef appends to
   * a 16-character ref. A null ref throws a NullPointerException.
   */
  public static String getOrigJobRef(String jobRef)
  {
    if (jobRef.length() > 16) {
      jobRef = jobRef.substring(0, 16);
    }
    return jobRef;
  }

  // non-sponsored job refs get a trailing "0"
  public String getJobRef(String jobRef,boolean isSponsored) 
  {
  // A null ref becomes "null0".
  if(!isSponsored)
  {
    return jobRef + "0";
  }
  else
  {

	return jobRef;
  }
    
  }
  
  /**
   * Copies the file in 1024-byte chunks; read returns -1 at the end, which ends the loop. Closing
   * the output stream writes the gzip trailer, so the .gz file is only complete after close.
   */
  protected static void gzip(String file,String gzipFile) throws IOException
  {
    byte[] buffer = new byte[1024];
    
    FileInputStream in = new FileInputStream(file);
    GZIPOutputStream out =new GZIPOutputStream(new FileOutputStream(gzipFile));

    int len;
    while ((len = in.read(buffer)) > 0)
    {
      out.write(buffer, 0, len);
    }    
    in.close();
    out.close();
  }
  
  /**
   * Does nothing in this class; a subclass can override it to send an alert.
   */
  protected void sendExceptionAlert(String errorMsg)
  {
  }
  
  protected void sendZeroAlert()
  {
  }

  /**
   * Page size for solrSearch.
   */
  public static final int DOCS_PER_RUN = 100;
  public static final int MAX_RETRIES = 3;
  
  /**
   * Compresses one fixed feed file to a .gz next to it.
   */
  public static void main(String[] args)
  {
       try {
        gzip("C:/apps/crawler/crawl/uploadfeed/cn-feeds.xml", "C:/apps/crawler/crawl/uploadfeed/cn-feeds.xml.gz");
    } catch (IOException e) {
        e.printStackTrace();
    }
  }
}
