/*
 * Lazily builds one shared pooled HTTP client and one HttpSolrServer, and caches both for the
 * whole process. getNormalSolrServer creates the client if needed, registers the SolrConfig user
 * and password for the configured host and port, and wraps the client with the configured URL.
 * Later calls return the cached server. getHttpClient returns that same client, so the credentials
 * set for the server also apply to other callers that use it.
 */
package net.solnevan.partner.solr;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.solr.client.solrj.impl.ConcurrentUpdateSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;

public class SolrServerHolder {
	private static ConcurrentUpdateSolrServer concurrentSolrServer = null;
	private static HttpSolrServer httpSolrServer = null;
	private static DefaultHttpClient client = null;

	/**
	 * The pool allows 20 connections per route and 100 in total; connecting times out after 120000
	 * ms (2 minutes) and socket reads after 60000 ms (1 minute).
	 */
	private synchronized static void initHttpClient() {
		PoolingClientConnectionManager connManager = new PoolingClientConnectionManager();
		connManager.setDefaultMaxPerRoute(20);
		connManager.setMaxTotal(100);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);

		client = new DefaultHttpClient(connManager);
		client.setParams(httpParams);
	}

	private synchronized static void initNormalSolrServer() throws Exception {
		if (client == null) {
			initHttpClient();
		}
		// The credentials are scoped to the configured host and port in any realm.
		client.getCredentialsProvider().setCredentials(new AuthScope(SolrConfig.getSolrServerHost(),SolrConfig.getSolrServerPort(),AuthScope.ANY_REALM),
				new UsernamePasswordCredentials(SolrConfig.getSolrUser(), SolrConfig.getSolrPassword()));
		httpSolrServer = new HttpSolrServer(SolrConfig.getSolrServerUrl(), client);
	}

	/**
	 * If initialization throws, the stack trace is printed and null is returned, and the next call
	 * tries again because the field is still null.
	 */
	public static HttpSolrServer getNormalSolrServer() {
		if (httpSolrServer == null) {
			try {
				initNormalSolrServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return httpSolrServer;
	}
	
	public static HttpClient getHttpClient() {
		if (client == null) {
			initHttpClient();
		}
		return client;
	}
	
}
