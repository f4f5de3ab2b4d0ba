package com.linecorp.lineselfie.android.resource.net;

import com.linecorp.selfiecon.infra.net.JsonWithEtag;

/**
 * HandyJsonClientWithCache Interface
 * 
 * Loads json data from the server and keeps it in a local cache.
 * 
 */
public interface HandyJsonClientWithCache {

	/**
	 * Interface that delegate actual json parsing to caller
	 * 
	 */
	public interface OnLoadJsonListener {

		/**
		 * callback to notify ready to parse json from service
		 * 
		 * @param jsonWithEtag
		 *            json Data
		 * @throws Exception
		 */
		public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception;

		/**
		 * callback to notify exception was occurred while processing json
		 * 
		 * @param e
		 *            exception upcasted {@link Exception}
		 */
		public void onException(Exception e);
	}

	/**
	 * load json data from server, while the json data was availablein cache
	 * before, previous json data immediately used to listner(see
	 * {@link OnLoadJsonListener#onReadyToParse(JsonWithEtag)}). after loading,
	 * parsing json again
	 * 
	 * @param url
	 * @param listener
	 */
	public void load(String url, OnLoadJsonListener listener);

	/**
	 * load json data from cache
	 * 
	 * @param url
	 * @param listener
	 */
	public void loadFromCache(String url, OnLoadJsonListener listener);
}
