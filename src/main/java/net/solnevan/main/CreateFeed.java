/*
 * Runs one feed build from the command line. It reads a region, a post date, an ad network and a
 * properties file path, and copies the file's Solr settings into SolrConfig's static fields. It
 * then builds a Searcher with a new DB and runs its search. The Solr settings have to be set
 * before the search starts, because SolrServerHolder reads them from SolrConfig when it first
 * builds its server. The elapsed time is logged whether or not the run fails.
 */
package net.solnevan.main;

import java.io.FileInputStream;
import java.util.Properties;

import net.solnevan.db.DB;
import net.solnevan.partner.solr.SolrConfig;
import net.solnevan.search.Searcher;
import net.solnevan.util.Logger;

public class CreateFeed {
	public static void main(String[] args) {	
	// With fewer than four arguments the run stops with exit status -1 before any file is read;
	// any extra arguments are ignored.
	if (args.length < 4) {
			Logger.log("USAGE: CreateSponsoredFeed [region] [postdate] [adnetin] [configfile]");
			System.exit(-1);
	}
	String region = args[0];
	String postdate = args[1];
	String adnetin = args[2];
	String configFile = args[3];
	long start = System.currentTimeMillis();
	int status = 0;
	try {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(configFile)) {
			properties.load(in);
		}

		String indexPath = properties.getProperty("index.path");
		String xmlPath = properties.getProperty("xml.path");
		String username = properties.getProperty("jdbc.username");
		String password = properties.getProperty("jdbc.password");
		String url = properties.getProperty("jdbc.url");
		String jobsUrl = properties.getProperty("jdbc.jobs.url");
		String driverName = properties.getProperty("jdbc.driverClassName");
		
		SolrConfig.setSolrServerHost(properties.getProperty("solr.host"));
		SolrConfig.setSolrServerUrl(properties.getProperty("solr.url"));
		// Integer.parseInt throws NumberFormatException when solr.port is missing or not numeric;
		// the catch below turns that into exit status 1.
		SolrConfig.setSolrServerPort(Integer.parseInt(properties.getProperty("solr.port")));
		SolrConfig.setSolrUser(properties.getProperty("solr.user"));
		SolrConfig.setSolrPassword(properties.getProperty("solr.password"));
		SolrConfig.setShard(properties.getProperty("solr.shard"));
		
		Searcher searcher = Searcher.getSearcher(adnetin,region,postdate,indexPath,xmlPath,
				new DB(url, jobsUrl, username, password, driverName));
		searcher.search();
	}
	catch (Exception e) {
		// A failure is printed, and once the elapsed time is logged the run exits with status 1.
		e.printStackTrace();
		status = 1;
	}
	long end = System.currentTimeMillis();
	// Milliseconds are converted to fractional minutes: 90000 ms gives 90.0 s, which gives 1.5
	// minutes.
	double timeInMins = (((end - start) / 1000.0) / 60.0);
	Logger.log("TOTAL TIME TAKEN: " +  timeInMins + " Minutes");
	// A successful run returns from main normally instead of calling System.exit.
	if (status != 0) {
		System.exit(status);
	}
	}
}
