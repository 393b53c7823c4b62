package org.apache.lucene.search;

/**
 * A filter that matches the documents of the query it wraps. The matches are worked out again
 * on every use: nothing is cached between readers or searches.
 */
public class NoCacheQueryFilter extends QueryWrapperFilter {

	public NoCacheQueryFilter(Query query) {
		super(query);
	}
}
