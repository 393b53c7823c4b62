/*
 * Checks DateUtil's yyyyMMdd dates counted back from today, its reFormat of date text, and the
 * CategoryUtils keyword lookups for category, job type and qualification, where the first matching
 * keyword decides.
 */
package net.solnevan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

public class UtilTest {

	@Test
	public void daysAgoCountsBackFromToday() {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd");
		assertEquals(LocalDate.now().format(format), DateUtil.today());
		assertEquals(LocalDate.now().minusDays(7).format(format), DateUtil.daysAgo(7));
		// Four hundred days back crosses a year boundary, which the count must handle.
		assertEquals(LocalDate.now().minusDays(400).format(format), DateUtil.daysAgo(400));
		List<String> days = DateUtil.lastThirtyDays();
		assertEquals(30, days.size());
		// Index 1 holds yesterday, so the list starts at today and ends 29 days back.
		assertEquals(DateUtil.yesterday(), days.get(1));
		assertEquals(LocalDate.now().minusDays(29).format(format), days.get(29));
	}

	@Test
	public void reFormatGivesNullForTextItCannotParse() {
		assertEquals("2026-12-18", DateUtil.reFormat("20261218", "yyyyMMdd", "yyyy-MM-dd"));
		// Text that cannot be parsed gives null instead of throwing.
		assertNull(DateUtil.reFormat("null", "yyyyMMdd", "yyyy-MM-dd"));
	}

	@Test
	public void theFirstMatchingKeywordWins() {
		// These titles hold words of more than one category, and the earlier keyword decides.
		assertEquals("Customer Service and Call Centre", CategoryUtils.getJobCategory("Customer support engineer"));
		assertEquals("Accounting", CategoryUtils.getJobCategory("Account manager"));
		assertEquals("Sales", CategoryUtils.getJobCategory("Partner sales"));
		// A category that cannot be found gives null, while job type and qualification give the
		// empty string.
		assertNull(CategoryUtils.getJobCategory("asdfe"));
		// Permanent wins over part time because it matches first.
		assertEquals("Full-time", CategoryUtils.getJobType("Permanent part time"));
		assertEquals("Contract", CategoryUtils.getJobType("Contract internship"));
		assertEquals("", CategoryUtils.getJobType("Casual"));
		assertEquals("Postgraduate", CategoryUtils.getJobQualification("Master's degree"));
		assertEquals("Certification", CategoryUtils.getJobQualification("High school diploma"));
		assertEquals("", CategoryUtils.getJobQualification("none"));
	}

	@Test
	public void categoryKeywordsMatchTheWordsOfTheirTrade() {
		// A title word matches its trade keyword even when it only contains it, as Accountant
		// does.
		assertEquals("Accounting", CategoryUtils.getJobCategory("Senior Accountant"));
		assertEquals("Restaurant and Food Service", CategoryUtils.getJobCategory("Restaurant manager"));
		assertEquals("Information Technology", CategoryUtils.getJobCategory("I.T. manager"));
		assertEquals("Retail", CategoryUtils.getJobCategory("Retail assistant, move into management"));
	}
}
