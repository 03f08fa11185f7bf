/*
 * Checks the HTTP side: WebServer serves files from a folder, HttpUtil posts JSON and turns host
 * names into addresses, and WebSocketServer answers QR# with data from JkSlaver.site.
 */
package jk.slave;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import jk.JkSlaver;
import jk.TestEnv;
import jk.utils.HttpUtil;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.xlightweb.IWebSocketConnection;
import org.xlightweb.TextMessage;
import org.xlightweb.client.HttpClient;

public class WebTest {
	@Test
	public void servesPagesFromTheWebDir() throws Exception {
		File web = TestEnv.tempDir();
		Files.write(new File(web, "index.htm").toPath(), "<h1>JkSlaver</h1>\n".getBytes("utf-8"));
		int port = TestEnv.freePort();
		WebServer server = new WebServer(null, port, web.getPath());
		server.run();
		String base = "http://localhost:" + port;
		// HttpUtil.py gives the page with a newline in front and without its last one; both / and
		// /jk/s1.htm are expected to serve index.htm.
		assertEquals("\n<h1>JkSlaver</h1>", HttpUtil.py(base + "/", null));
		assertEquals("\n<h1>JkSlaver</h1>", HttpUtil.py(base + "/jk/s1.htm", null));
		// The value of parameter 1 comes back as the body.
		assertEquals("\nx", HttpUtil.py(base + "/vp/?1=x", null));
		try {
			HttpUtil.py(base + "/none.htm", null);
			fail();
		} catch (FileNotFoundException expected) { //404
		}
		server.close();
	}

	@Test
	public void postsJsonAndResolvesHosts() throws Exception {
		HttpServer echo = HttpServer.create(new InetSocketAddress(0), 0);
		// Answers with the request body unchanged, so the result shows the body exactly as
		// HttpUtil sent it.
		echo.createContext("/", ex -> {
			byte[] b = IOUtils.toByteArray(ex.getRequestBody());
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		echo.start();
		String url = "http://localhost:" + echo.getAddress().getPort() + "/r/up";
		assertEquals("%7B%22a%22%3A1%7D", HttpUtil.httpPostWithJSON(url, "{\"a\":1}")); //the body is URL-encoded
		echo.stop(0);
		// The host is replaced by its address, here expected to be 127.0.0.1.
		assertEquals(url.replace("localhost", "127.0.0.1"), HttpUtil.toIpBasedUrl(url));
	}

	@Test
	public void answersWebSocketMessagesWithUnitData() throws Exception {
		SlaveSite site = new SlaveSite();
		site.setAreaNames(new String[] { "高区" });
		site.zl[0][0] = 650;
		// JkSlaver.site is static, so this replaces the site for anything else in the JVM.
		JkSlaver.site = site;
		int port = TestEnv.freePort();
		new WebSocketServer(null, port).run();
		try (HttpClient client = new HttpClient()) {
			IWebSocketConnection con = client.openWebSocketConnection("ws://localhost:" + port + "/");
			con.writeMessage(new TextMessage("QR#"));
			// One area name gives one row: 650 then fourteen zeros.
			assertEquals("[[650,0,0,0,0,0,0,0,0,0,0,0,0,0,0]]", con.readTextMessage().toString());
			con.close();
		}
	}
}
