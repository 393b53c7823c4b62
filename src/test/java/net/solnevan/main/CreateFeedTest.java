/*
 * Runs each feed end to end: run copies feed.properties with xml.path pointing at a fresh
 * temporary folder, calls CreateFeed.main with region, postdate, adnetin and that config, then
 * reads the named output file. It checks that the file parses as XML and that a .gz copy with the
 * same text exists only for the feeds that compress. The tests then cut out single job elements
 * with block and assert on their text. aFailedRunExitsWithStatusOne starts CreateFeed in a child
 * JVM instead, so that its exit status can be read.
 */
package net.solnevan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each feed, run the way a user runs it: CreateFeed with feed.properties, against the MariaDB and
 * Solr that scripts/services.sh starts and fills with the sample data.
 */
public class CreateFeedTest {

	/**
	 * Each test gets its own root, which JUnit deletes after the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs CreateFeed with xml.path in a new folder, checks that the file is whole XML and that a
	 * .gz of the same text stands beside it exactly when gzipped, and returns the text.
	 */
	private String run(String adnetin, String region, String postdate, String file, boolean gzipped) throws Exception {
		// A new folder per call, so a test that runs twice never reads the output of the earlier
		// run.
		File out = tmp.newFolder();
		// CreateFeed takes region, postdate, adnetin and then the config path, an order that
		// differs from run's parameters.
		CreateFeed.main(new String[] { region, postdate, adnetin, config(out, new Properties()) });

		File feed = new File(out, file);
		String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// The parse result is not used; a malformed file throws and fails the test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(feed);
		File gz = new File(out, file + ".gz");
		assertEquals(gzipped, gz.exists());
		if (gzipped) {
			try (InputStream in = new GZIPInputStream(new FileInputStream(gz))) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				// The compressed copy must decode to exactly the plain file's text, byte for byte
				// after UTF-8 decoding.
				assertEquals(xml, bytes.toString("UTF-8"));
			}
		}
		return xml;
	}

	/** feed.properties with xml.path set to out and the given settings changed; returns its path. */
	private String config(File out, Properties changes) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("feed.properties")) {
			properties.load(in);
		}
		// Ends with the separator, and run then looks for the feed file directly inside out.
		properties.setProperty("xml.path", out.getPath() + File.separator);
		// Applied after xml.path, so a change can override any key, including xml.path itself.
		properties.putAll(changes);
		File config = tmp.newFile();
		try (FileOutputStream os = new FileOutputStream(config)) {
			// A null comment writes only the date header line before the properties.
			properties.store(os, null);
		}
		return config.getPath();
	}

	/** Runs CreateFeed in a JVM of its own, as a scheduler would, and returns its exit status. */
	private static int exitStatus(String... args) throws Exception {
		// Uses the java of the running JDK and the same class path; the child inherits the working
		// directory, so relative paths such as feed.properties resolve as they do in this JVM.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CreateFeed.class.getName()));
		command.addAll(Arrays.asList(args));
		// inheritIO sends the child's output to the test console, and waitFor blocks until the
		// child exits.
		return new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Test
	public void aFailedRunExitsWithStatusOne() throws Exception {
		// A missing config file must end with status 1.
		assertEquals(1, exitStatus("au", "7", "sponsor", "missing.properties"));
		Properties solrDown = new Properties();
		solrDown.setProperty("solr.url", "http://localhost:1/solr/rn0/");
		// Nothing listens on port 1, so the run fails when it reaches Solr and must also exit with
		// 1.
		assertEquals(1, exitStatus("au", "7", "sponsor", config(tmp.newFolder(), solrDown)));
	}

	/** The element named tag that holds marker, up to the next element of that name. */
	private static String block(String xml, String tag, String marker) {
		// Splits on the bare opening tag, so an opening tag with attributes is not split on; the
		// first piece is the text before any such element. Each piece runs to the next opening
		// tag, so it may also hold text after the closing tag. For example "<AD>a</AD><AD>b</AD>"
		// gives "", "a</AD>" and "b</AD>". The first piece that contains the marker is returned.
		for (String part : xml.split("<" + tag + ">")) {
			if (part.contains(marker)) {
				return part;
			}
		}
		throw new AssertionError(marker + " is not in the feed:\n" + xml);
	}

	private static int occurrences(String text, String part) {
		// The limit of -1 keeps trailing empty pieces, so a match at the very end counts: "aXbX"
		// split on X gives "a", "b" and "", which is two matches.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void olxTakesCategoryFromOlxCategoriesAndStateFromStates() throws Exception {
		String xml = run("olx", "au", "7", "feeds.xml", true);
		String java = block(xml, "AD", "<ID>AU00000000000001</ID>");
		assertTrue(java.contains("<CATEGORY>101</CATEGORY>"));
		assertTrue(java.contains("<LOCATION_STATE>NSW</LOCATION_STATE>"));
		String accountant = block(xml, "AD", "<ID>AU00000000000002</ID>");
		assertTrue(accountant.contains("<CATEGORY>102</CATEGORY>"));
		assertTrue(accountant.contains("<LOCATION_STATE>VIC</LOCATION_STATE>"));
	}

	@Test
	public void hktechWritesAnRssItemPerJob() throws Exception {
		String xml = run("hktech", "hk", "7", "hk-tech-jobs.xml", false);
		assertTrue(xml.contains("<rss version=\"2.0\">"));
		// The marker includes the comma so it cannot match a longer ref that begins with the same
		// characters.
		String item = block(xml, "item", "ref:RN-HK00000,");
		assertTrue(item.contains("qualification:Degree,experience:3,salary:30000,location:Central, Hong Kong,"));
		assertTrue(xml.contains("<totalcount>1</totalcount>"));
	}

	@Test
	public void hktechWritesTheCompanyOfEachJob() throws Exception {
		String xml = run("hktech", "hk", "7", "hk-tech-jobs.xml", false);
		assertTrue(block(xml, "item", "ref:RN-HK00000,").contains("company:Harbour Ltd,"));
	}

	@Test
	public void glassdoorTakesTheRegionsSponsorSitesOnly() throws Exception {
		String xml = run("glassdoor", "au", "7", "au-feeds.xml", false);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_source=glassdoor&utm_campaign=sponsored_au"));
		assertTrue(xml.contains("<id>AU00000000000002</id>"));
		assertFalse(xml.contains("AU00000000000003"));
	}

	@Test
	public void expatJobsLeavesOutJobsWithoutCategory() throws Exception {
		String xml = run("ExpatJobs", "au", "7", "au-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("<industry><![CDATA[Information Technology]]></industry>"));
		// This job has no category and is left out; totalcount counts only the jobs written.
		assertFalse(xml.contains("AU00000000000007"));
		assertTrue(xml.contains("<totalcount>2</totalcount>"));
	}

	@Test
	public void backpageWritesTheSiteOfEachLocation() throws Exception {
		String xml = run("backpage", "au", "7", "au_feeds.xml", true);
		String sydney = block(xml, "item", "<backpage:id>AU00000000000001</backpage:id>");
		assertTrue(sydney.contains("<backpage:site>http://sydney.backpage.com</backpage:site>"));
		assertTrue(sydney.contains("<backpage:category>4567</backpage:category>"));
		String melbourne = block(xml, "item", "<backpage:id>AU00000000000002</backpage:id>");
		assertTrue(melbourne.contains("<backpage:site>http://melbourne.backpage.com</backpage:site>"));
		assertTrue(melbourne.contains("<backpage:category>4568</backpage:category>"));
	}

	@Test
	public void backpageUsesOneFixedSiteForMalaysia() throws Exception {
		String xml = run("backpage", "mly", "7", "mly_feeds.xml", true);
		String item = block(xml, "item", "<backpage:id>MY00000000000001</backpage:id>");
		assertTrue(item.contains("<backpage:site>http://malaysia.backpage.com</backpage:site>"));
	}

	@Test
	public void siluPairsTheCjkCityAndTakesTheSummaryFromTheJobsDatabase() throws Exception {
		String xml = run("silu", "cn", "7", "cn-feeds.xml", true);
		String job = block(xml, "job", "<jobref>CN00000000000001</jobref>");
		// The expected text is built with the same escapeHtml, so the CJK city appears in the
		// expected string in its escaped form.
		assertTrue(job.contains("<location_city><![CDATA[" + StringEscapeUtils.escapeHtml("上海") + ", Shanghai]]></location_city>"));
		assertTrue(job.contains("<description><![CDATA[Build trading systems in Shanghai.]]></description>"));
		// not sponsored: the summary is found under the jobRef without its trailing 0
		String beijing = block(xml, "job", "<jobref>CN000000000000020</jobref>");
		assertTrue(beijing.contains("<description><![CDATA[Lead the Beijing sales team.]]></description>"));
		assertTrue(beijing.contains("<sector><![CDATA[Sales]]></sector>"));
	}

	@Test
	public void siluWritesAJobWhoseCityIsTheEnglishNameOfACjkCity() throws Exception {
		String xml = run("silu", "cn", "7", "cn-feeds.xml", true);
		String job = block(xml, "job", "<jobref>CN00000000000003</jobref>");
		assertTrue(job.contains("<location_city><![CDATA[Shanghai]]></location_city>"));
		assertTrue(job.contains("<location><![CDATA[Shanghai]]></location>"));
		assertTrue(xml.contains("<totalcount>3</totalcount>"));
	}

	@Test
	public void allJobsWritesEveryJobOfTheRegionWithoutRefNumbers() throws Exception {
		String xml = run("alljobs.com.au", "au", "7", "au-feeds.xml", false);
		assertTrue(block(xml, "result", "<id>AU00000000000002</id>").contains("<summary><![CDATA[Monthly reports and payroll.]]></summary>"));
		// The id carries the trailing 0, while the link carries the ref without it.
		assertTrue(block(xml, "result", "<id>AU000000000000030</id>").contains("http://www.solnevan.net/search.html?jobRef=AU00000000000003&source=alljobs.com.au"));
	}

	@Test
	public void allJobsReadsPostdateAsDaysBack() throws Exception {
		String xml = run("alljobs.com.au", "au", "7", "au-feeds.xml", false);
		assertTrue(xml.contains("<id>AU00000000000001</id>"));
		// This job was posted more than seven days ago.
		assertFalse(xml.contains("AU00000000000005"));
	}

	@Test
	public void jobsComSgUsesTheCountryAsCity() throws Exception {
		String xml = run("jobs.com.sg", "sg", "7", "sg-feeds.xml", true);
		String job = block(xml, "result", "<id>SG00000000000001</id>");
		assertTrue(job.contains("<city><![CDATA[Singapore]]></city>"));
		assertTrue(job.contains("utm_source=jobs.com.sg"));
		// The ampersand is escaped even inside CDATA, so escaping happens before the text is
		// wrapped.
		assertTrue(job.contains("<company><![CDATA[Lion &amp; Co]]></company>"));
	}

	@Test
	public void xpatjobsUsaTakesPermalinkWhitelistSites() throws Exception {
		String xml = run("xpatjobs", "usa", "7", "usa-feeds.xml", true);
		String cloud = block(xml, "result", "<id>US000000000000010</id>");
		assertTrue(cloud.contains("<sponsored>false</sponsored>"));
		// The en dash compares correctly only because run decodes the file as UTF-8.
		assertTrue(cloud.contains("<industry><![CDATA[Sales – Retail]]></industry>"));
		assertFalse(xml.contains("US00000000000002"));
	}

	@Test
	public void expatcareersKeepsJobsWithExpatKeywords() throws Exception {
		String xml = run("expatcareers", "au", "7", "au-feeds.xml", false);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_campaign=expatcareers"));
		assertFalse(xml.contains("AU00000000000002"));
	}

	@Test
	public void expatcareersExcludesTheWholePhraseNotEachOfItsWords() throws Exception {
		// "Visa ... is available for overseas pilots" holds words of "no visa", "is not available"
		// and "no overseas candidates", but none of the phrases
		assertTrue(run("expatcareers", "nz", "7", "nz-feeds.xml", false).contains("<id>NZ000000000000010</id>"));
	}

	@Test
	public void simplyHiredAddsDirectEmployerJobsAfterTheSponsoredOnes() throws Exception {
		String xml = run("simplyhired", "uk", "7", "uk-feeds.xml", true);
		// The job is both a sponsor job and a direct-employer job, and it must be written exactly
		// once.
		assertEquals(1, occurrences(xml, "<id>UK00000000000001</id>"));
		assertTrue(block(xml, "job", "<id>UK00000000000001</id>").contains("utm_campaign=sponsored_uk"));
		assertTrue(block(xml, "job", "<id>UK00000000000001</id>").contains("<company><name><![CDATA[Brit &amp; Co]]></name></company>"));
		assertTrue(xml.contains("<id>UK000000000000030</id>"));
		assertFalse(xml.contains("UK00000000000002"));
	}

	@Test
	public void semTakesTheFixedUkSitesAndTheSponsorSites() throws Exception {
		String xml = run("sem", "uk", "7", "uk-feeds.xml", true);
		assertTrue(xml.contains("<id>UK000000000000020</id>"));
		assertTrue(xml.contains("<id>UK00000000000001</id>"));
		assertFalse(xml.contains("UK00000000000003"));
	}

	@Test
	public void jobAndTalentWritesKnownCategoriesAndSalary() throws Exception {
		String xml = run("jobandtalent", "au", "7", "au-feeds.xml", true);
		String java = block(xml, "result", "<id>AU00000000000001</id>");
		assertTrue(java.contains("<category><![CDATA[Information Technology]]></category>"));
		assertTrue(java.contains("<salary><![CDATA[95000]]></salary>"));
		assertTrue(java.contains("<jobSource><![CDATA[company]]></jobSource>"));
		assertTrue(java.contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		assertFalse(block(xml, "result", "<id>AU000000000000030</id>").contains("<category>"));
	}

	@Test
	public void mitulaTakesTheRegionsSponsorSites() throws Exception {
		String xml = run("mitula", "au", "7", "au-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_source=mitula"));
		assertFalse(xml.contains("AU00000000000003"));
	}

	@Test
	public void joobleWritesJobTypeAndSalary() throws Exception {
		String xml = run("jooble", "au", "7", "au-feeds.xml", true);
		String java = block(xml, "result", "<id>AU00000000000001</id>");
		assertTrue(java.contains("<jobtype>Full-time</jobtype>"));
		assertTrue(java.contains("<salary>95000</salary>"));
		assertTrue(java.contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		String accountant = block(xml, "result", "<id>AU00000000000002</id>");
		assertTrue(accountant.contains("<salary>0</salary>"));
		assertTrue(accountant.contains("<jobtype>Intérim</jobtype>"));
	}

	@Test
	public void locantoMasksEmailAddressesInTheJobsDatabaseSummary() throws Exception {
		String xml = run("locanto", "sg", "7", "sg-feeds.xml", true);
		String job = block(xml, "result", "<id>SG00000000000001</id>");
		// The address is replaced by asterisks, while asiaxpat removes it and leaves a double
		// space.
		assertTrue(job.contains("<summary><![CDATA[Spring services. Send CVs to ******* today.]]></summary>"));
		assertTrue(job.contains("<company><![CDATA[Lion &amp; Co]]></company>"));
	}

	@Test
	public void asiaXpatDropsEmailAddressesFromTheJobsDatabaseSummary() throws Exception {
		String xml = run("asiaxpat", "hk", "7", "hk-feeds.xml", true);
		String job = block(xml, "result", "<id>HK00000000000001</id>");
		assertTrue(job.contains("<summary><![CDATA[Web platform work. Apply to  now.]]></summary>"));
		assertTrue(job.contains("<category><![CDATA[Information Technology]]></category>"));
	}

	@Test
	public void jobdiagnosisTakesTheRegionsSponsorSites() throws Exception {
		String xml = run("jobdiagnosis", "au", "7", "au-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		assertTrue(block(xml, "result", "<id>AU00000000000002</id>").contains("utm_source=jobdiagnosis"));
		assertFalse(xml.contains("AU00000000000003"));
	}

	@Test
	public void jobspottingTakesDirectEmployerJobsOnly() throws Exception {
		String xml = run("jobspotting", "au", "7", "au-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_source=jobspotting"));
		assertFalse(xml.contains("AU00000000000002"));
	}

	@Test
	public void cyberspaceCleansGulfJobsUnderBothNames() throws Exception {
		// Both feeds share the cleaning rules; the gulf region writes Qatar jobs.
		String gulf = block(run("cyberspacerecruitrapido", "gulf", "7", "gulf-feeds.xml", true), "job", "<id>QA00000000000001</id>");
		assertTrue(gulf.contains("<location><![CDATA[Doha]]></location>"));
		assertTrue(gulf.contains("<company><![CDATA[Cyberspacejobs]]></company>"));
		assertTrue(gulf.contains("<country><![CDATA[Qatar]]></country>"));
		String sg = block(run("cyberspacecareerjet", "sg", "7", "sg-feeds.xml", true), "job", "<id>SG00000000000001</id>");
		assertTrue(sg.contains("<location><![CDATA[Singapore]]></location>"));
		assertTrue(sg.contains("<company><![CDATA[Lion &amp; Co]]></company>"));
		assertTrue(sg.contains("utm_source=cyberspacecareerjet"));
	}

	@Test
	public void jobomasTakesTheRegionsSponsorSites() throws Exception {
		String xml = run("jobomas", "au", "7", "au-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("<company><![CDATA[Acme &amp; Sons]]></company>"));
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_source=jobomas"));
		assertFalse(xml.contains("AU00000000000003"));
	}

	@Test
	public void myJobhelperLeavesOutUber() throws Exception {
		String xml = run("myjobhelper", "sg", "7", "sg-feeds.xml", true);
		assertTrue(block(xml, "result", "<id>SG00000000000001</id>").contains("utm_source=myjobhelper"));
		assertFalse(xml.contains("SG00000000000002"));
		// The name must not appear anywhere in the feed, not only in the job elements.
		assertFalse(xml.contains("Uber"));
	}

	@Test
	public void anyOtherValueWritesTheSponsorFeedWithTheFixedAuSites() throws Exception {
		String xml = run("sponsor", "au", "7", "au-feeds.xml", false);
		assertTrue(block(xml, "result", "<id>AU00000000000001</id>").contains("utm_campaign=sponsored_au"));
		// feedmycareerau is added for au but is not a sponsor row, so its jobRef gets a 0
		assertTrue(xml.contains("<id>AU000000000000030</id>"));
		// a job without a company is written with an empty one
		assertTrue(block(xml, "result", "<id>AU00000000000008</id>").contains("<company><![CDATA[]]></company>"));
	}

	@Test
	public void aRegionWithoutSponsorSitesWritesNoJobToTheSponsorFeed() throws Exception {
		String xml = run("sponsor", "nz", "7", "nz-feeds.xml", false);
		assertFalse(xml.contains("NZ00000000000001"));
		// With no job written, the file still parses as XML and reports a count of zero.
		assertTrue(xml.contains("<totalcount>0</totalcount>"));
	}

	@Test
	public void theWindowIsPostdateDaysBackFromToday() throws Exception {
		// AU00000000000004 lies between seven and thirty days back, so only the wider window
		// includes it.
		assertFalse(run("sponsor", "au", "7", "au-feeds.xml", false).contains("AU00000000000004"));
		assertTrue(run("sponsor", "au", "30", "au-feeds.xml", false).contains("<id>AU00000000000004</id>"));
	}
}
