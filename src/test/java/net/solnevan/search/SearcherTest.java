/*
 * Builds a Searcher whose search and write methods do nothing, so its link and jobRef helpers can
 * be called without Solr or an output file. It also checks that getSearcher picks a searcher by
 * the exact adnetin and falls back to SponsorSearcher.
 */
package net.solnevan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.solr.common.SolrDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Searcher searcher;

	public SearcherTest() throws IOException {
		// Null for the last two arguments, as none of these tests reaches the code that would use
		// them.
		searcher = new Searcher("olx", "hk", "7", null, null) {
			public void search() {
			}

			protected void writeHeader() {
			}

			protected void writeFooter() {
			}

			protected void writeSolrJob(SolrDocument doc) {
			}
		};
	}

	@Test
	public void onlyNonSponsoredJobRefsGetATrailingZeroThatLinksCutAgain() {
		// A non-sponsored 16-character ref gets a 0 appended, and getOrigJobRef cuts it again; a
		// value as short as SHORT comes back unchanged.
		assertEquals("HK000000000000010", searcher.getJobRef("HK00000000000001", false));
		assertEquals("HK00000000000001", searcher.getJobRef("HK00000000000001", true));
		assertEquals("HK00000000000001", Searcher.getOrigJobRef("HK000000000000010"));
		assertEquals("SHORT", Searcher.getOrigJobRef("SHORT"));
	}

	@Test
	public void organicLinkTakesTwoWordsOfTitleAndLocation() throws IOException {
		// The slug takes the first two words of the title and of the location, lowercased and
		// joined by hyphens; the comma after Kong is dropped, and the ref loses its trailing 0.
		assertEquals("http://www.solnevan.net/job/senior-java_hong-kong_jobs/HK00000000000001?source=olx"
				+ "&utm_source=olx&utm_medium=partner&utm_campaign=organic_hk",
				searcher.getOrganicLink("HK000000000000010", "Senior Java Developer", "Hong Kong, Central"));
		// The hyphen inside a word is removed rather than kept.
		assertTrue(searcher.getOrganicLink("R", "Manager", "Kowloon-Tong").contains("/job/manager_kowloontong_jobs/R?"));
		assertTrue(searcher.getOrganicLink("R", "Web/UI Dev?", "Central").contains("/job/web-ui-dev_central_jobs/R?"));
		// Characters that are not URL-safe are percent-encoded as UTF-8, so é becomes two bytes.
		assertTrue(searcher.getOrganicLink("R", "R&D C#", "100% Café").contains("/job/r%26d-c%23_100%25-caf%C3%A9_jobs/R?"));
		assertEquals("http://www.solnevan.net/search.html?jobRef=HK00000000000001&source=olx"
				+ "&utm_source=olx&utm_medium=partner&utm_campaign=organic_hk",
				searcher.getOrganicLink("HK000000000000010", "Central"));
	}

	@Test
	public void adnetinMatchesExactlyAndAnythingElseIsTheSponsorFeed() throws IOException {
		String xmlPath = tmp.getRoot().getPath() + "/";
		// Only the exact casing selects the specific searcher; getClass equality shows that
		// lowercase and null give SponsorSearcher itself, not a subclass.
		assertTrue(Searcher.getSearcher("ExpatJobs", "au", "7", null, xmlPath, null) instanceof ExpatJobsSearcher);
		assertEquals(SponsorSearcher.class, Searcher.getSearcher("expatjobs", "au", "7", null, xmlPath, null).getClass());
		assertEquals(SponsorSearcher.class, Searcher.getSearcher(null, "au", "7", null, xmlPath, null).getClass());
	}
}
