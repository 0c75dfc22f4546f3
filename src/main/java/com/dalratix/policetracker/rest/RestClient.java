/*
 * Makes one HTTP request to the URL given at construction each time Execute runs, with the headers
 * added and, for POST, the XML set earlier as body. It keeps the status code and the decoded body
 * for the getters, and each Execute overwrites both. Each insert URL takes the XML of the bean
 * named alongside it.
 */
package com.dalratix.policetracker.rest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class RestClient {

	public static final int HTTP_OK = 200;

	public static final String urlServerInsertUsuarioPoli = "https://server.example/notificatorws/usuariopoli";
	public static final String urlServerInsertPuntuaPoli = "http://server.example/notificatorws/puntuapoli";
	public static final String urlServerInsertPolicia = "http://server.example/notificatorws/policia";

	public static final String usuarioPoliBean = "usuarioPoli";
	public static final String puntuaPoliBean = "puntuaPoli";
	public static final String policiaBean = "policia";

	public enum RequestMethod { GET, POST }

	private final String url;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String xmlContent;
	private String response;
	private int responseCode;

	public RestClient(String url) {
		this.url = url;
	}

	public void setXMLContent(String xml) {
		xmlContent = xml;
	}

	public void AddHeader(String name, String value) {
		headers.put(name, value);
	}

	public void Execute(RequestMethod method) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod(method.name());
			for (Map.Entry<String, String> header : headers.entrySet()) {
				con.setRequestProperty(header.getKey(), header.getValue());
			}
			// Only a POST with content set gets a body; GET ignores xmlContent.
			if (method == RequestMethod.POST && xmlContent != null) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(xmlContent.getBytes("UTF-8"));
				out.close();
			}
			responseCode = con.getResponseCode();
			// From 400 up getInputStream throws, so the error stream is read instead and an error
			// body still lands in response; that stream may be null, which leaves response empty.
			InputStream in = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			// Decoding once at the end keeps multi-byte UTF-8 characters whole even when they are
			// split across two 4096-byte reads.
			response = body.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
