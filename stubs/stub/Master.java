/*
 * Stand-in for the master server: UDP 14000 and HTTP 55555 /r/up. It prints what arrives and
 * acknowledges each R# report with R#<sender ip>|<code>|<time of that report>.
 */
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

public class Master {
	static String ack(String report, String ip) throws IOException {
		JsonNode r = new ObjectMapper().readTree(report.substring(2));
		return "R#" + ip + "|" + r.path("code").asText() + "|" + r.path("time").asLong();
	}

	public static void main(String[] args) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(55555), 0);
		http.createContext("/r/up", ex -> {
			String msg = IOUtils.toString(ex.getRequestBody(), "utf-8");
			System.out.println(ex.getRemoteAddress() + " HTTP<--" + msg);
			byte[] res = ack(msg, ex.getRemoteAddress().getAddress().getHostAddress()).getBytes("utf-8");
			ex.sendResponseHeaders(200, res.length);
			ex.getResponseBody().write(res);
			ex.close();
		});
		http.start();
		try (DatagramSocket udp = new DatagramSocket(14000)) {
			byte[] buf = new byte[4096];
			for (; ; ) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), "utf-8");
				System.out.println(p.getSocketAddress() + " UDP<--" + msg);
				if (msg.startsWith("R#")) {
					byte[] a = ack(msg, p.getAddress().getHostAddress()).getBytes("utf-8");
					udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
				}
			}
		}
	}
}
