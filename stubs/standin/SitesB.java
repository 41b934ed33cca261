/*
 * Stand-in for query sites of the app (see QueryServer): filled in as their handlers are written.
 */
package standin;

class SitesB implements QueryServer.Site {
	@Override
	public boolean answer(QueryServer.Call call) {
		return false;
	}
}
