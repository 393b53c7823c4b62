/*
 * Checks DB against a live database: setUp loads feed.properties and builds DB from its jdbc
 * settings, each sponsor-rule test inserts its own sponsor_jobs rows through a plain JDBC
 * connection to jdbc.url, and removeTestRows deletes them after every test. The tests cover which
 * sponsor sites count as valid for a region, the Lucene query built from those sites, the state
 * lookup from a location, and the description lookup in the jobs database.
 */
package net.solnevan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.RAMDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DB against the MariaDB of scripts/services.sh. The sponsor rules use rows of their own, for
 * the region zz, that are removed again after each test.
 */
public class DBTest {

	/**
	 * Filled in setUp and read both by DB and by connect(), so the rows a test inserts go to the
	 * same database that DB receives as its first URL.
	 */
	private Properties properties = new Properties();
	private DB db;

	@Before
	public void setUp() throws Exception {
		// A relative path, resolved against the working directory, so the tests must run from the
		// folder that holds feed.properties.
		try (InputStream in = new FileInputStream("feed.properties")) {
			properties.load(in);
		}
		db = new DB(properties.getProperty("jdbc.url"), properties.getProperty("jdbc.jobs.url"),
				properties.getProperty("jdbc.username"), properties.getProperty("jdbc.password"),
				properties.getProperty("jdbc.driverClassName"));
	}

	/**
	 * Runs after every test, even a failed one, so rows of one test never reach the next.
	 */
	@After
	public void removeTestRows() throws Exception {
		try (Connection conn = connect();
				PreparedStatement stmt = conn.prepareStatement("DELETE FROM sponsor_jobs WHERE country LIKE ?")) {
			// The pattern matches any country text containing zz, so the spaced " zz ", the list "
			// uk zz au " and the bare "zz" rows are all removed.
			stmt.setString(1, "%zz%");
			stmt.executeUpdate();
		}
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(properties.getProperty("jdbc.url"),
				properties.getProperty("jdbc.username"), properties.getProperty("jdbc.password"));
	}

	/**
	 * Inserts one sponsor row; the arguments follow the order of the column list, and that order
	 * must stay in step with it.
	 */
	private void sponsor(String site, String country, int active, int scheme, String start, String expiry,
			int viewcount, int numviews, int numclicks, String geoIp) throws Exception {
		try (Connection conn = connect();
				PreparedStatement stmt = conn.prepareStatement("INSERT INTO sponsor_jobs (site, country, active, scheme, "
						+ "start_date, expiry_date, viewcount, numviews, numclicks, geo_ip_countries) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
			Object[] values = { site, country, active, scheme, start, expiry, viewcount, numviews, numclicks, geoIp };
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			stmt.executeUpdate();
		}
	}

	/**
	 * Each row differs from zzdates in one respect, so every expected absence comes down to a
	 * single rule.
	 */
	@Test
	public void validSponsorSitesFollowTheSchemesAndTheRegion() throws Exception {
		sponsor("zzdates", " zz ", 1, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "");
		sponsor("zzexpired", " zz ", 1, 1, "2020-01-01", "2021-01-01", 0, 0, 0, "");
		sponsor("zznotstarted", " zz ", 1, 1, "2099-01-01", "2099-12-31", 0, 0, 0, "");
		// Scheme 2 stays valid while numviews is below viewcount: 9 of 10 is kept, while
		// zzviewsspent with 10 of 10 is left out.
		sponsor("zzviews", " zz ", 1, 2, null, null, 10, 9, 0, "");
		sponsor("zzviewsspent", " zz ", 1, 2, null, null, 10, 10, 0, "");
		sponsor("zzclicks", " zz ", 1, 3, null, null, 10, 0, 9, "");
		// Scheme 3 compares numclicks with viewcount; 10 of 10 is left out here even though
		// numviews is 50.
		sponsor("zzclicksspent", " zz ", 1, 3, null, null, 10, 50, 10, "");
		sponsor("zzinactive", " zz ", 0, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "");
		// Active, in date and listed for zz, yet the test expects this site to be left out.
		sponsor("headhuntsg", " zz ", 1, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "");
		sponsor("zzmany", " uk zz au ", 1, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "");
		// The country holds zz with no surrounding spaces, and the test expects this row not to
		// count for zz.
		sponsor("zznospaces", "zz", 1, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "");
		sponsor("zzgeo", " zz ", 1, 1, "2020-01-01", "2099-12-31", 0, 0, 0, "ZZ");

		List<String> sites = db.getValidSponsorSites("zz");
		// The order of the result is not part of the contract, so it is sorted before comparing.
		assertEquals(Arrays.asList("zzclicks", "zzdates", "zzgeo", "zzmany", "zzviews"), sorted(sites));
		assertTrue(db.isValidSponsoredJobs("zzviews", "zz"));
		assertFalse(db.isValidSponsoredJobs("zzviews", "uk"));

		List<String> noGeoIp = db.getValidSponsorSites("*allnogeoip*");
		// This argument is not a region, and the result also holds sample rows such as feedseekau;
		// it keeps the valid sites without geo-IP countries, so zzgeo drops out here although it
		// counts for zz.
		assertTrue(noGeoIp.containsAll(Arrays.asList("zzdates", "zzviews", "zzclicks", "zzmany", "feedseekau")));
		assertFalse(noGeoIp.contains("zzgeo"));
		assertFalse(noGeoIp.contains("zzexpired"));
		assertFalse(noGeoIp.contains("headhuntsg"));
	}

	/**
	 * Copies the list into an array, sorts it, and wraps it in a list so it can be compared with
	 * equals.
	 */
	private static List<String> sorted(List<String> list) {
		String[] array = list.toArray(new String[0]);
		Arrays.sort(array);
		return Arrays.asList(array);
	}

	@Test
	public void sponsorQueryMatchesTheSponsorSitesOnly() throws Exception {
		// No zz rows exist during this test, so a region without valid sites gives null rather
		// than an empty query.
		assertNull(db.getValidSponsorQuery("zz"));

		RAMDirectory directory = new RAMDirectory();
		IndexWriter writer = new IndexWriter(directory, new StandardAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
		for (String site : new String[] { "feedseekau", "feedjoraau", "feedmycareerau", "feedreeduk" }) {
			Document doc = new Document();
			// NOT_ANALYZED indexes each site name as one exact term, as the query must match whole
			// site names.
			doc.add(new Field("net.solnevan.job.site", site, Field.Store.YES, Field.Index.NOT_ANALYZED));
			writer.addDocument(doc);
		}
		writer.close();

		Query query = db.getValidSponsorQuery("au");
		IndexSearcher searcher = new IndexSearcher(directory, true);
		// Two of the four sites are au sponsor sites; the search has no filter and returns at most
		// ten hits.
		assertEquals(2, searcher.search(query, null, 10).totalHits);
		// nothing is cached: a second search works the matches out again
		assertEquals(2, searcher.search(query, null, 10).totalHits);
		searcher.close();
	}

	@Test
	public void stateIsTheFirstRowWhosePatternIsInTheLocation() {
		assertEquals("New South Wales", db.getState("North Sydney,"));
		assertEquals("VIC", db.getStateAbbr("MELBOURNE CBD"));
		assertEquals("CA", db.getStateAbbr("San Francisco, CA"));
		// A location that matches no row gives the empty string, not null.
		assertEquals("", db.getState("Perth,"));
	}

	@Test
	public void descriptionComesFromTheJobsDatabaseUnderTheOriginalJobRef() {
		// The jobRef carries the trailing 0 of a non-sponsored job, yet the text is found; an
		// unknown ref gives the empty string.
		assertEquals("Lead the Beijing sales team.", db.getDescription("CN000000000000020"));
		assertEquals("", db.getDescription("XX00000000000000"));
	}
}
