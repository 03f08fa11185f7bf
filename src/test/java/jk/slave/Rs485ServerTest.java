package jk.slave;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jk.TestEnv;
import jk.utils.CRC16;

import org.junit.After;
import org.junit.Test;

public class Rs485ServerTest {
	final List<Process> procs = new ArrayList<>();

	@After
	public void stop() {
		for (Process p : procs) p.destroy();
	}

	@Test
	public void collectsUnitsAndRunsRealtimeCommands() throws Exception {
		File dir = TestEnv.tempDir();
		// The collector sends -2 as the 16-bit word 0xfffe, and the server must read it back as
		// signed.
		Process collector = TestEnv.collector(dir, procs, "1.0=650", "1.14=-2", "2.21=7");
		SlaveSite site = new SlaveSite();
		site.setAreaNames(new String[] { "高区", "低区" });
		site.cycle = 1000;
		System.setProperty("rs485.port", dir + "/rs485");
		Rs485Server rs = new Rs485Server(site, dir);
		rs.start();
		// A time for unit 2 means one full cycle over both units has been done.
		TestEnv.await(() -> site.zlTime[1] > 0, 10000);
		assertEquals(650, site.zl[0][0]);
		assertEquals(-2, site.zl[0][14]); //signed 16-bit
		assertEquals(7, site.sv[1][6]); //registers 15-21 land in sv

		//a write by realtime command is answered by the device and shows in the next poll
		assertEquals("010600030005" + CRC16.calCrc16("010600030005", true), rs.awaitRtCmd("010600030005"));
		long t = site.zlTime[0];
		TestEnv.await(() -> site.zlTime[0] > t, 3000);
		assertEquals(5, site.zl[0][3]);

		//dmpsTest raises dmps after the next cycle, and the report carries the Dmps bits
		Rs485Server.dmpsTest = true;
		TestEnv.await(() -> Rs485Server.dmps, 3000);
		assertEquals(2, RunDat_tmp.Dmps.getValue(new RunDat_tmp(1, site).ErrCodeS1));
		Rs485Server.dmpsTest = false;
		TestEnv.await(() -> !Rs485Server.dmps, 3000);

		//units that do not answer are left as they were; a command without answer throws
		collector.destroy();
		collector.waitFor();
		// Gives polls time to start failing before the reference values are taken. 2.5 s later
		// they must be unchanged.
		Thread.sleep(1500);
		long t1 = site.zlTime[0];
		int[] zl = site.zl[0].clone();
		Thread.sleep(2500);
		assertEquals(t1, site.zlTime[0]);
		assertArrayEquals(zl, site.zl[0]);
		try {
			// A read that no device answers must throw.
			rs.awaitRtCmd("010300000001");
			fail();
		} catch (Exception expected) {
		}
	}
}
