/*
 * Runs jk.JkSlaver as child JVMs in a temporary home and checks its start and stop. An empty etc
 * must give exit code 1 and a slave.json.template, and settings without a web folder also give 1.
 * With both in place, the child must report to UDP 14000, answer "?" on its own port and exit 0
 * once home/stop exists.
 */
package jk;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;

public class JkSlaverTest {
	@Test
	public void startsFromItsSettingsAndStopsOnTheStopFile() throws Exception {
		File home = TestEnv.tempDir();
		new File(home, "etc").mkdirs();
		Process p = TestEnv.start(home, "out.log", "java", "jk.JkSlaver");
		assertEquals(1, p.waitFor());
		assertTrue(new File(home, "etc/slave.json.template").exists());
		String out = TestEnv.read(new File(home, "out.log"));
		assertTrue(out, out.contains("start|stop") && out.contains("请修改参数配置"));

		//the shipped settings on free ports
		ObjectNode s = (ObjectNode) JkSlaver.jsonMapperFmt.readTree(new File("etc/slave.json"));
		int udp = TestEnv.freePort();
		s.put("httpPort", TestEnv.freePort()).put("udpPort", udp).put("wsktPort", TestEnv.freePort());
		JkSlaver.jsonMapperFmt.writeValue(new File(home, "etc/slave.json"), s);
		assertEquals(1, TestEnv.start(home, "out.log", "java", "jk.JkSlaver", "start").waitFor()); //no web folder
		new File(home, "web").mkdirs();
		// Bound before the child starts so its first report has a receiver; the 20 s timeout makes
		// receive throw instead of hanging.
		try (DatagramSocket master = new DatagramSocket(14000)) {
			master.setSoTimeout(20000);
			p = TestEnv.start(home, "out.log", "java", "-Dmaster=localhost", "-DheartHost=localhost", "-Drs485.port=" + home + "/none",
					"-DredisUrl=redis://localhost:" + TestEnv.freePort(), "jk.JkSlaver", "start");
			DatagramPacket pkt = new DatagramPacket(new byte[8192], 8192);
			master.receive(pkt);
			assertTrue(new String(pkt.getData(), 0, pkt.getLength(), "utf-8").startsWith("I?{\"code\":\"SLXQ\""));
			assertTrue(TestEnv.udp(udp, "?").startsWith("SLXQ@"));
			new File(home, "stop").createNewFile();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child if an assertion failed, so it does not keep its ports.
			p.destroy();
		}
	}
}
