/*
 * Holds the Solr connection settings as process-wide static values. They start with built-in
 * defaults and are replaced through the setters. CreateFeed sets every field from its properties
 * file, and SolrServerHolder reads the host, port, user, password and URL when it builds its
 * server. Values changed after that server is cached do not reach it.
 */
package net.solnevan.partner.solr;

public class SolrConfig {

	/**
	 * These defaults last only until a setter runs; CreateFeed overwrites each one, and writes
	 * null for any key absent from its properties file.
	 */
	private static String solrServerUrl = "http://solr.example:8980/solr/rn0/";
	private static String solrServerHost = "solr.example";
	private static int solrServerPort = 8980;
	private static String solrUser = "manager";
	private static String solrPassword = "SOLR_PASSWORD_PLACEHOLDER";
	private static String shard = "http://solr.example:8980/solr/rn0/";

	public static String getSolrServerUrl() {
		return solrServerUrl;
	}

	public static String getSolrServerHost() {
		return solrServerHost;
	}
	
	public static String getSolrUser() {
		return solrUser;
	}

	public static String getSolrPassword() {
		return solrPassword;
	}

	public static int getSolrServerPort() {
		return solrServerPort;
	}

	public static void setSolrServerUrl(String solrServerUrl) {
		SolrConfig.solrServerUrl = solrServerUrl;
	}

	public static void setSolrServerHost(String solrServerHost) {
		SolrConfig.solrServerHost = solrServerHost;
	}

	public static void setSolrServerPort(int solrServerPort) {
		SolrConfig.solrServerPort = solrServerPort;
	}

	public static void setSolrUser(String solrUser) {
		SolrConfig.solrUser = solrUser;
	}

	public static void setSolrPassword(String solrPassword) {
		SolrConfig.solrPassword = solrPassword;
	}

	public static String getShard() {
		return shard;
	}

	public static void setShard(String shard) {
		SolrConfig.shard = shard;
	}
}
