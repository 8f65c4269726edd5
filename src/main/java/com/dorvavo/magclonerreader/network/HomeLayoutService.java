package com.dorvavo.magclonerreader.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.dorvavo.magclonerreader.account.AccountData;
import com.dorvavo.magclonerreader.datamodel.BaseIssueTitle;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.datamodel.v5.SearchIssueResults;
import com.dorvavo.magclonerreader.datamodel.v5.SearchTitleResults;
import com.dorvavo.magclonerreader.network.urls.IssueHyperlinkUrls;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The magazine server's requests, on one Volley queue. Each reply's JSON is parsed into the
 * datamodel and handed to the listener; a failure goes to the error listener.
 */
public class HomeLayoutService {

	private static HomeLayoutService instance;
	private final RequestQueue queue;
	private final Gson gson = new Gson();

	private HomeLayoutService(Context context) {
		queue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized HomeLayoutService getInstance(Context context) {
		if (instance == null) {
			instance = new HomeLayoutService(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return queue;
	}

	/**
	 * The title's issues.
	 */
	public void getIssues(Context context, String titleGuid, Response.Listener<ArrayList<Issue>> listener, Response.ErrorListener errorListener) {
		String url = new UrlBuilder(context, "/GetIssues/GetIssues").addParam(titleGuid).build();
		Type type = new TypeToken<ArrayList<Issue>>() {
		}.getType();
		queue.add(new JsonRequest<ArrayList<Issue>>(url, type, listener, errorListener));
	}

	public void getAppVersion(Context context, String titleId, Response.Listener<GetAppVersion> listener, Response.ErrorListener errorListener) {
		String url = new UrlBuilder(context, "/GetAppVersion/GetAppVersion").addParam(titleId).build();
		queue.add(new JsonRequest<>(url, GetAppVersion.class, listener, errorListener));
	}

	public void loadHomeLayout(Context context, BaseIssueTitle title, Response.Listener<GetHomeLayout> listener, Response.ErrorListener errorListener) {
		String url = new UrlBuilder(context, "/GetHomeLayout/GetHomeLayout").addParam(title.getTitleGuid()).build();
		queue.add(new JsonRequest<>(url, GetHomeLayout.class, listener, errorListener));
	}

	public void requestIssueSearch(Context context, String query, int issueId, Response.Listener<SearchIssueResults> listener, Response.ErrorListener errorListener) {
		String url = new UrlBuilder(context, "/SearchIssue/SearchIssue").addParam(issueId).addParam(query).build();
		queue.add(new JsonRequest<>(url, SearchIssueResults.class, listener, errorListener));
	}

	public void searchInTitle(Context context, String query, String titleId, Response.Listener<SearchTitleResults> listener, Response.ErrorListener errorListener) {
		String url = new UrlBuilder(context, "/SearchTitle/SearchTitle").addParam(titleId).addParam(query).build();
		queue.add(new JsonRequest<>(url, SearchTitleResults.class, listener, errorListener));
	}

	/**
	 * The issue's pickers, every page's together.
	 */
	public void getIssueHyperlinks(Context context, Issue issue, boolean custom, Response.Listener<ArrayList<Picker>> listener, Response.ErrorListener errorListener) {
		String url = IssueHyperlinkUrls.getIssueHyperlinks(context, issue, custom, AccountData.getDetails(context));
		Type type = new TypeToken<ArrayList<Picker>>() {
		}.getType();
		queue.add(new JsonRequest<ArrayList<Picker>>(url, type, listener, errorListener));
	}

	private class JsonRequest<T> extends Request<T> {

		private final Type type;
		private final Response.Listener<T> listener;

		JsonRequest(String url, Type type, Response.Listener<T> listener, Response.ErrorListener errorListener) {
			super(Method.GET, url, errorListener);
			this.type = type;
			this.listener = listener;
		}

		@Override
		protected Response<T> parseNetworkResponse(NetworkResponse response) {
			try {
				String json = new String(response.data, StandardCharsets.UTF_8);
				T result = gson.fromJson(json, type);
				return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
			} catch (RuntimeException e) {
				return Response.error(new ParseError(e));
			}
		}

		@Override
		protected void deliverResponse(T response) {
			listener.onResponse(response);
		}
	}
}
