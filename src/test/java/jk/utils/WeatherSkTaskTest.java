/*
 * Points WeatherSkTask.WSK_DIR at a temporary folder to check hourly records saved in a monthly
 * .wsk file and read back by time. It then sends HTTP through a local proxy to check that sk_query
 * falls back to the other source.
 */
package jk.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;

import com.sun.net.httpserver.HttpServer;

import jk.TestEnv;

import org.junit.Test;

public class WeatherSkTaskTest {
	static final String sk = "{\"weatherinfo\":{\"temp\":\"-5\",\"time\":\"05:00\"}}";

	@Test
	public void savesHourlyRecordsOnceAndReadsThemBack() throws Exception {
		WeatherSkTask.WSK_DIR = TestEnv.tempDir();
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.JANUARY, 2, 3, 10);
		Date early = c.getTime();
		// Two hours after early, in the same month's file.
		c.add(Calendar.HOUR_OF_DAY, 2);
		assertTrue(WeatherSkTask.sk_save(c.getTime(), sk));
		assertTrue(new File(WeatherSkTask.WSK_DIR, "2024-01.wsk").exists());
		assertEquals(sk, WeatherSkTask.sk_read(c.getTime()));
		assertFalse(WeatherSkTask.sk_save(early, sk)); //an earlier slot of a longer file is written once
	}

	@Test
	public void queriesTheOtherSourceWhenThePageLacksItsFields() throws Exception {
		// The proxy tells the two sources apart by the host of the request URI, which requests
		// sent to a proxy carry in full; any other host gets a page without the expected fields.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0); //answers for both sources
		proxy.createContext("/", x -> {
			byte[] b = (x.getRequestURI().getHost().equals("www.weather.com.cn") ? sk : "<html></html>").getBytes("utf-8");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			assertEquals(sk, WeatherSkTask.sk_query());
		} finally {
			System.clearProperty("http.proxyHost");
			proxy.stop(0);
		}
	}
}
