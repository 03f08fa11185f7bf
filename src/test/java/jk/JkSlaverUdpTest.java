/*
 * Tests JkSlaver's UDP endpoint inside this JVM through the static fields it reads: site,
 * rs485Server, master and heartHost are set before startSUdpEndpoint, and text commands go out
 * through TestEnv.udp. The tests check the command answers, that a settings command from a host
 * other than the master gets no answer, that mastersIp keeps the newest ack time per sender, and
 * that wk_up_dat resends until an ack arrives or its deadline passes.
 */
package jk;

import static jk.TestEnv.udp;
import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import jk.slave.Rs485Server;
import jk.slave.SlaveSite;

import org.junit.BeforeClass;
import org.junit.Test;

public class JkSlaverUdpTest {
	static int port;
	static SlaveSite site;

	@BeforeClass
	public static void startEndpoint() throws Exception {
		site = JkSlaver.jsonMapperFmt.readValue(new File("etc/slave.json"), SlaveSite.class);
		// Known values and two distinct times; the resend test compares the stored ack times with
		// zlTime[0] and zlTime[1].
		site.zl[0][0] = 650;
		site.zl[1][3] = 45;
		site.zlTime[0] = System.currentTimeMillis();
		site.zlTime[1] = site.zlTime[0] + 1;
		JkSlaver.site = site;
		JkSlaver.rs485Server = new Rs485Server(site, null);
		JkSlaver.master = JkSlaver.heartHost = "localhost";
		port = TestEnv.freePort();
		JkSlaver.startSUdpEndpoint(port);
	}

	static String json(Object o) throws Exception {
		return JkSlaver.jsonMapperMini.writeValueAsString(o);
	}

	@Test
	public void answersTheMastersCommands() throws Exception {
		assertEquals(json(site.zl), udp(port, "QR#"));
		assertEquals(json(site.zl[1]), udp(port, "GDD#2"));
		assertEquals(json(site.zl), udp(port, "GDD#5"));
		assertTrue(udp(port, "I?").startsWith("I?{\"code\":\"SLXQ\""));
		String unit = udp(port, "I?SLXQ_2");
		assertTrue(unit, unit.contains("\"code\":\"SLXQ_2\"") && unit.contains("\"areaNames\":[\"中区\"]"));
		// Where COMPUTERNAME is unset, getenv gives null and the expected text ends in "null".
		assertEquals("SLXQ@" + System.getenv("COMPUTERNAME"), udp(port, "?"));
		assertEquals("ok:dmps=true", udp(port, "set#dmps=true"));
		assertTrue(Rs485Server.dmpsTest);
		assertEquals("ok:dmps=false", udp(port, "set#dmps=false"));
		assertTrue(udp(port, "C#zz").startsWith("ERR:"));
		assertEquals("hello", udp(port, "hello"));

		//control and settings only from the master
		JkSlaver.master = JkSlaver.heartHost = "127.0.0.2";
		try {
			// No answer comes, so udp throws after its 3 s timeout, and dmpsTest keeps the false
			// set above.
			assertThrows(SocketTimeoutException.class, () -> udp(port, "set#dmps=true"));
			assertFalse(Rs485Server.dmpsTest);
		} finally {
			JkSlaver.master = JkSlaver.heartHost = "localhost";
		}
	}

	@Test
	public void storesTheNewestAckOfEachMaster() throws Exception {
		JkSlaver.mastersIp.clear();
		try (DatagramSocket s = new DatagramSocket()) {
			for (String ack : new String[] { "R#127.0.0.9|SLXQ_1|200", "R#127.0.0.9|SLXQ_1|100" }) {
				s.send(new DatagramPacket(ack.getBytes(), ack.length(), new InetSocketAddress("127.0.0.1", port)));
				TestEnv.await(() -> JkSlaver.mastersIp.get("127.0.0.1") != null, 3000);
				// On the second ack the entry already exists, so this pause gives the endpoint
				// time to handle it before the check.
				Thread.sleep(200);
				assertEquals(Long.valueOf(200), JkSlaver.mastersIp.get("127.0.0.1")); //an older ack is not stored
			}
		}
		assertEquals("127.0.0.9", site.myHost);
	}

	@Test
	public void resendsReportsUntilTheMasterAcks() throws Exception {
		long t0 = System.currentTimeMillis();
		JkSlaver.wk_up_dat(1, t0 + 2000); //no master yet
		assertTrue(System.currentTimeMillis() - t0 >= 2000);
		assertNull(JkSlaver.mastersIp.get("127.0.0.1"));

		File dir = TestEnv.tempDir();
		Process master = TestEnv.start(dir, "master.log", "java", "stub.Master");
		try {
			TestEnv.await(() -> {
				try (Socket s = new Socket("localhost", 55555)) {
					return true;
				} catch (Exception starting) {
					return false;
				}
			}, 10000);
			t0 = System.currentTimeMillis();
			JkSlaver.wk_up_dat(1, t0 + 2000);
			// With an ack the call returns well before the deadline, and the stored time is that
			// of the report.
			assertTrue(System.currentTimeMillis() - t0 < 1500);
			assertEquals(site.zlTime[0], (long) JkSlaver.mastersIp.get("127.0.0.1"));

			//-Dup: by HTTP
			assertTrue(JkSlaver.wk_up_dat_http(2, 0));
			assertEquals(site.zlTime[1], (long) JkSlaver.mastersIp.get("localhost"));
			// 45 is the value preset in zl[1][3] when the class starts.
			assertTrue(TestEnv.read(new File(dir, "master.log")).contains("\"CtrlPlS2\":[45]"));
		} finally {
			master.destroy();
			master.waitFor();
		}
	}
}
