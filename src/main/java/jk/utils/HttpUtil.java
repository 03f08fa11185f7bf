/*
 * Fetches web content over plain URL streams and an Apache HttpClient. The first public IPv4
 * address found on IP-echo pages is taken as the external address, and whichever page answered is
 * moved to the front of the shared IP_URLS list so it is tried first next time. JSON posts go
 * through one static client, created on first use and reused afterwards.
 */
package jk.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP工具
 *
 */
public class HttpUtil {

	private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);

	public static void main(String[] args) {

	}
	/**
	 * Matches a whole line where four dot-separated groups of 1 to 3 digits sit between two
	 * non-digit characters; group 1 is the address. Octets are not range-checked, and an address
	 * at the very start or end of a line does not match.
	 */
	public static final Pattern IP_REGEXP = Pattern.compile(".*\\D(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\D.*");
	/**
	 * Kept as a mutable ArrayList so getLocalExtIP can reorder it.
	 */
	public static final List<String> IP_URLS = new ArrayList<String>(Arrays.asList("http://submit.apnic.net/templates/yourip.html", "http://checkip.dyndns.org/", "http://ddns.oray.com/checkip"));

	/**
	 * Page Yanked
	 * 
	 * @param url
	 * @param charset
	 *            null 默认 utf-8
	 *
	 */
	public static String py(String url, String charset) throws IOException {
		// Lines are trimmed, blank ones are dropped and each kept line is prefixed with '\n', so
		// non-empty output starts with a newline. Read errors propagate, while close errors are
		// swallowed.
		URL u = null;
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			u = new URL(url);
			br = new BufferedReader(new InputStreamReader(u.openStream(), charset == null ? "utf-8" : charset));
			while (true) {
				String l = br.readLine();
				if (l == null) {
					break;
				}
				l = l.trim();
				if (l.length() > 0) {
					sb.append('\n').append(l);
				}
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 转为IP型URL
	 */
	public static String toIpBasedUrl(String url) {
		// Any failure, such as a malformed URL or an unresolvable host, yields null. replace
		// substitutes every occurrence of the host text anywhere in the URL, not only in the host
		// part.
		try {
			String hnm = new URL(url).getHost();
			String hip = InetAddress.getByName(hnm).getHostAddress();
			if (StringUtils.trimToNull(hip) != null) {
				hip = url.replace(hnm, hip);
			}
			return hip;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取本机外网IP
	 * 
	 * @return
	 */
	public static String getLocalExtIP() {
		String ip = null, su = null;
		// The label lets the read loop skip to the next page when a page ends without a matching
		// line.
		l1: for (int i = 0; i < IP_URLS.size(); i++) {
			URL url = null;
			BufferedReader br = null;
			InputStream is = null;
			su = IP_URLS.get(i);
			try {
				url = new URL(su);
				is = url.openConnection().getInputStream();
				br = new BufferedReader(new InputStreamReader(is));
				while (true) {
					String a = br.readLine();
					if (a == null) {
						is.close();
						br.close();
						continue l1;
					}
					Matcher m = IP_REGEXP.matcher(a);
					if (m.matches()) {
						ip = m.group(1);
						// 将成功的地址移到列表首位
						if (i != 0) {
							IP_URLS.remove(su);
							IP_URLS.add(0, su);
						}
						return ip;
					}
				}
			} catch (IOException e) {
				log.error(e.getMessage());
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(br);
			}
		}
		// Still null when no page produced an address.
		return ip;

	}

	static DefaultHttpClient httpClient = null;

	/**
	 * HTTP post方式请求json数据
	 * 
	 * @param url
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public static String httpPostWithJSON(String url, String json) throws Exception {
		// json方式
		String encoderJson = URLEncoder.encode(json, HTTP.UTF_8);
		// The timeouts (4000 ms for connecting and for reading) and TCP_NODELAY are set only at
		// creation, so every later call shares them.
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000);// 连接超时
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 4000);// 请求超时
			httpClient.getParams().setParameter(CoreConnectionPNames.TCP_NODELAY, true);
		}

		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Content-Type", "application/json");
		// The entity carries the URL-encoded JSON rather than the raw text, e.g. {"a":1} is sent
		// as %7B%22a%22%3A1%7D.
		StringEntity se = new StringEntity(encoderJson);
		se.setContentType("application/json;charset=utf-8");
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
		httpPost.setEntity(se);
		HttpResponse res = httpClient.execute(httpPost);
		HttpEntity entity = res.getEntity();
		// The body is returned whatever the HTTP status is.
		return EntityUtils.toString(entity);
	}
}
