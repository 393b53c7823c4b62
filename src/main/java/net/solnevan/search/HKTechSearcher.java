/*
 * Writes an RSS 2.0 XML file of recent job postings read from a Solr index. The constructor opens
 * the output file, and search() drives the run: it writes the channel header, sends a match-all
 * query filtered by post-date window, region and excluded sites through the inherited solrSearch,
 * then writes the footer. writeSolrJob writes one item per document and increments count, which
 * writeFooter records as totalcount and search checks for zero. writeFooter closes the stream, so
 * each instance can produce one feed only. The private query and field-parsing helpers work on a
 * description string and return either the given value or a regex match.
 */
package net.solnevan.search;

import com.mysql.jdbc.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.solnevan.util.DateUtil;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.params.ModifiableSolrParams;

public class HKTechSearcher extends Searcher {
	/**
	 * Stream for the feed file, opened in the constructor and closed by writeFooter; the header,
	 * items and footer must be written to it in that order.
	 */
	private FileOutputStream fop = null;

	protected HKTechSearcher(String adnetin, String region, String postdate,
			String indexPath, String xmlPath) throws IOException {
		super(adnetin, region, postdate, indexPath, xmlPath);
		// The name is made by plain concatenation, so xmlPath needs its own trailing separator;
		// e.g. "/feeds/" and region "hk" give "/feeds/hk-tech-jobs.xml". Opening the stream
		// creates or truncates that file.
		this.xmlFile = xmlPath + region + "-tech-jobs.xml";
		this.fop = new FileOutputStream(this.xmlFile);
	}

	public void search() throws IOException {
		writeHeader();
		ModifiableSolrParams params = new ModifiableSolrParams();
		params.set("q", "*:*");
		// postdate must parse as an integer, or NumberFormatException is thrown after the header
		// is already written; e.g. "7" gives a window from seven days ago up to today.
		params.add("fq", "postDate:[" + DateUtil.daysAgo(Integer.parseInt(this.postdate)) + " TO "
				+ DateUtil.today() + "]");

		// Only the literal "all" skips the region filter; any other value, null included, becomes
		// region:<value>.
		if (!"all".equals(this.region)) {
			params.add("fq", "region:" + this.region);
		}

		// Each excluded site becomes a negated site clause, joined by OR when there is more than
		// one; with the single entry here the filter is just -site:feedbeyondjobs.
		List<String> excludedSites = new ArrayList<String>();

		excludedSites.add("feedbeyondjobs");
		StringBuffer excludeSitesQuery = new StringBuffer();
		for (String site : excludedSites) {
			if (!excludeSitesQuery.toString().isEmpty()) {
				excludeSitesQuery.append(" OR ");
			}
			excludeSitesQuery.append("-site:" + site);
		}
		params.add("fq", excludeSitesQuery.toString());

		solrSearch(params);

		// count, which writeSolrJob increments, must be final before this point because the footer
		// writes it and closes the stream.
		writeFooter();

		// The feed file is still complete with totalcount 0; sendZeroAlert runs only when no item
		// was written.
		if (this.count == 0)
			sendZeroAlert();
	}

	protected void writeHeader() throws IOException {
		// getBytes() without a charset uses the platform default; these fixed tags are ASCII, so
		// their bytes are the same in UTF-8.
		this.fop.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
				.getBytes());
		this.fop.write("<rss version=\"2.0\">\r\n".getBytes());
		this.fop.write("<channel>\r\n".getBytes());

		this.fop.write("<title>Jobboard - Tech jobs</title>\r\n".getBytes());
		this.fop
				.write("<description>Jobboard - All Tech Jobs in Hong Kong</description>\r\n"
						.getBytes());

		this.fop.write("<language>en</language>\r\n".getBytes());

		// pubDate is stamped one day before now and lastBuildDate at now, both in GMT through
		// getTimeStamp.
		String publishedDate = "<pubDate>" + getPubDate() + "</pubDate>\r\n";
		this.fop.write(publishedDate.getBytes());

		String lastBuildDate = "<lastBuildDate>" + getLastBuildTime() + "</lastBuildDate>\r\n";
		this.fop.write(lastBuildDate.getBytes());
	}

	protected void writeFooter() throws IOException {
		this.fop.write(("<totalcount>" + this.count + "</totalcount>\r\n").getBytes());
		this.fop.write("</channel>".getBytes());
		this.fop.write("</rss>\r\n".getBytes());
		this.fop.close();
	}

	protected void writeSolrJob(SolrDocument doc) throws IOException {
		String title = (String) doc.getFieldValue("title");
		String location = (String) doc.getFieldValue("location");
		String region = (String) doc.getFieldValue("region");
		String site = (String) doc.getFieldValue("site");
		// String.valueOf on a missing field yields the text "null". The checks below map that to ""
		// for experience and salary, but postDate is written as "null".
		String postDate = String.valueOf(doc.getFieldValue("postDate"));

		String qualification = (String) doc.getFieldValue("qualification");
		String salary = String.valueOf(doc.getFieldValue("salary"));
		String experience = String.valueOf(doc.getFieldValue("experience"));

		// city always starts empty, so the branch below always derives it from location.
		String city = "";
		String country = getCountry(region);
		String desc = (String) doc.getFieldValue("description");

		// isValidSponsoredJobs is asked here for getJobRef and asked again below to pick the link.
		String jobRef = getJobRef((String) doc.getFieldValue("jobRef"),
				this.db.isValidSponsoredJobs(site, region));

		// String.valueOf never returns null, so it is the "null" text test that turns a missing
		// experience or salary into an empty string.
		if ((experience == null) || (experience.equals("null"))) {
			experience = "";
		}
		if ((salary == null) || (salary.equals("null"))) {
			salary = "";
		}
		if (qualification == null) {
			qualification = "";
		}
		if (location == null) {
			location = "";
		}
		if (city.isEmpty()) {
			// replaceAll reads country as a regular expression; e.g. location "Central, Hong Kong"
			// with country "Hong Kong" gives "Central,".
			city = location.replaceAll(country, "").trim();
		}

		// Non-sponsored jobs keep the organic link; sponsored ones get a link built from
		// getOrigJobRef, with adnetin as both partner id and utm_source and a sponsored_<region>
		// campaign.
		String link = getOrganicLink(jobRef, title, location);
		if (this.db.isValidSponsoredJobs(site, region)) {
			link = "http://www.jobboard.example/job.html?jobRef=" + getOrigJobRef(jobRef)
					+ "&region=" + region + "&adnetin=" + this.adnetin + "&utm_source=" + this.adnetin
					+ "&utm_medium=partner&utm_campaign=sponsored_" + region;
		}

		this.fop.write("<item>\r\n".getBytes());

		// Job text is written as UTF-8, the encoding the header declares, whatever the platform's.
		this.fop.write(("<title><![CDATA[" + title + "]]></title>\r\n").getBytes("UTF-8"));

		this.fop.write("<description><![CDATA[".getBytes());

		this.fop.write(("company:" + doc.getFieldValue("company") + ",").getBytes("UTF-8"));
		this.fop.write(("qualification:" + qualification + ",").getBytes("UTF-8"));
		// experience, salary, ref, link and pubDate are encoded with the platform default charset,
		// while the other job text uses UTF-8.
		this.fop.write(("experience:" + experience + ",").getBytes());
		this.fop.write(("salary:" + salary + ",").getBytes());
		this.fop.write(("location:" + location + ",").getBytes("UTF-8"));
		// The ref is "RN-" plus the first seven characters of jobRef, e.g. "ABCDEFG123" gives
		// "RN-ABCDEFG"; a shorter jobRef makes substring throw StringIndexOutOfBoundsException,
		// and a null one NullPointerException.
		String refid = (String) doc.getFieldValue("jobRef");
		refid = "RN-" + refid.substring(0, 7);
		this.fop.write(("ref:" + refid + ",").getBytes());
		// A missing description is written as the text "null".
		this.fop.write(("summary:" + desc + ",").getBytes("UTF-8"));

		this.fop.write("]]></description>\r\n".getBytes());

		this.fop.write(("<link><![CDATA[" + link + "]]></link>\r\n").getBytes());
		this.fop.write(("<pubDate>" + postDate + "</pubDate>\r\n").getBytes());
		this.fop.write(("<guid><![CDATA[" + link + "]]></guid>\r\n").getBytes());

		this.fop.write("</item>\r\n".getBytes());
		this.count += 1;
	}

	private String getLastBuildTime() {
		return getTimeStamp(0);
	}

	private String getPubDate() {
		return getTimeStamp(1);
	}

	/**
	 * Whole days are subtracted in milliseconds, e.g. daysAgo 1 removes 86400000 ms; the long
	 * literal makes the product a long. The pattern has no zone letter, so " GMT" is appended as
	 * text to match the GMT zone set on the formatter. On any exception the empty string is
	 * returned.
	 */
	private String getTimeStamp(int daysAgo) {
		String timeStamp = "";
		try {
			long crawltime = System.currentTimeMillis() - daysAgo * 86400000L;
			Date sDate = new Date(crawltime);
			SimpleTimeZone stz = new SimpleTimeZone(0, "GMT");
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss");
			sdf.setTimeZone(stz);
			timeStamp = sdf.format(sDate) + " GMT";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStamp;
	}

	/**
	 * Each keyword is parsed against the jobTitle index field with StandardAnalyzer and added as a
	 * SHOULD clause, so a document matches if any keyword matches. A keyword that fails to parse
	 * is printed and skipped while the rest are still added.
	 */
	private Query getTechQuery() {
		BooleanQuery techQuery = new BooleanQuery();
		String[] techKeywords = { "System Analyst", "Network", "Server",
				"Windows", "Unix", "Software", "Consultant", "IT", "CRM",
				"SAP", "ERP", "Peoplesoft", "Oracle", "SQL", "DBA", "Database",
				"Sybase", "DB2", "Internet", "Web", "Design", "Tech", "SEO",
				"Business Analyst", "Linux", "VOIP", "Programmer", "C++", "c#",
				"java", "j2ee", "GSM", "3G", "CDMA", "J2ME", "Broadband",
				".net", "perl", "Python", "open source", "open source",
				"tomcat", "mysql", "solaris", "Powerbuilder", "php", "cgi",
				"adobe", "xml", "javascript", "html", "css" };

		StandardAnalyzer analyzer = new StandardAnalyzer();

		for (int i = 0; i < techKeywords.length; i++) {
			QueryParser queryParser = new QueryParser(
					"net.solnevan.job.jobTitle.index", analyzer);
			try {
				Query curQuery = queryParser.parse(techKeywords[i]);
				techQuery.add(curQuery, BooleanClause.Occur.SHOULD);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
		}

		return techQuery;
	}

	/**
	 * A non-blank qualification is returned unchanged. Otherwise two patterns are tried on desc,
	 * and the later match replaces the earlier; e.g. "Bachelor Degree in Finance" first gives
	 * "Bachelor Degree", then "Bachelor Degree in Finance". A null desc throws
	 * NullPointerException.
	 */
	private String getQualification(String qualification, String desc) {
		if (StringUtils.isEmptyOrWhitespaceOnly(qualification)) {
			Pattern pQualification = Pattern
					.compile("(?uis)([0-9a-zA-Z]+) degree");
			Matcher mQualification = pQualification.matcher(desc);
			if (mQualification.find()) {
				qualification = mQualification.group();
			}
			pQualification = Pattern
					.compile("(?uis)([a-zA-Z]+) Degree in ([a-zA-Z ]+)");
			mQualification = pQualification.matcher(desc);
			if (mQualification.find()) {
				qualification = mQualification.group();
			}
		}
		return qualification;
	}

	/**
	 * A non-blank salary is returned unchanged. Otherwise three patterns are tried on desc in
	 * turn, and each later match replaces the earlier one.
	 */
	private String getSalary(String salary, String desc) {
		if (StringUtils.isEmptyOrWhitespaceOnly(salary)) {
			Pattern pSalary = Pattern.compile("(?uis)$([0-9,]+)");
			Matcher mSalary = pSalary.matcher(desc);
			if (mSalary.find()) {
				salary = mSalary.group();
			}
			pSalary = Pattern.compile("(?uis)$ ([0-9,]+)");
			mSalary = pSalary.matcher(desc);
			if (mSalary.find()) {
				salary = mSalary.group();
			}
			pSalary = Pattern.compile("(?uis)$ ([0-9]+K - [0-9]K)");
			mSalary = pSalary.matcher(desc);
			if (mSalary.find()) {
				salary = mSalary.group();
			}
		}

		return salary;
	}

	/**
	 * A non-blank experience is reduced to the number before a "year" word, e.g. "Min. 2 years"
	 * gives "2", or to "" when nothing matches. A blank result then falls back to desc, where at
	 * least one word must sit between the number and "years"; e.g. "5 or more years of experience"
	 * gives "5". The second desc pattern overrides the first.
	 */
	private String getExperience(String experience, String desc) {
		if (!StringUtils.isEmptyOrWhitespaceOnly(experience)) {
			Pattern pExperience = Pattern
					.compile("(?uis)([0-9]+)[ \\-()a-zA-Z]+year");
			Matcher mExperience = pExperience.matcher(experience);
			if (mExperience.find()) {
				experience = mExperience.group(1);
			} else {
				experience = "";
			}
		}

		if (StringUtils.isEmptyOrWhitespaceOnly(experience)) {
			Pattern pExperience = Pattern
					.compile("(?uis)([0-9]+)[ a-zA-Z]+ years of experience");
			Matcher mExperience = pExperience.matcher(desc);
			if (mExperience.find()) {
				experience = mExperience.group(1);
			}
			pExperience = Pattern
					.compile("(?uis)([0-9]+)[ a-zA-Z]+ years experience");
			mExperience = pExperience.matcher(desc);
			if (mExperience.find()) {
				experience = mExperience.group(1);
			}
		}

		return experience;
	}
}
