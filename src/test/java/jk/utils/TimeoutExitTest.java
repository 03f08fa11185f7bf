package jk.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jk.TestEnv;

import org.junit.Test;

public class TimeoutExitTest {
	@Test
	public void exitsOnlyWhenAStepOverruns() throws Exception {
		//stopped in time: this process goes on
		TimeoutExitMonitor m = new TimeoutExitMonitor(300, "test");
		// Both watches are stopped within their 300 ms, and the 600 ms sleep lets them fire if
		// they would. This JVM must survive that.
		assertTrue(m.start());
		TimeoutExit te = TimeoutExit.startInstance(300, "test");
		Thread.sleep(100);
		assertTrue(m.stop());
		TimeoutExit.stopInstance(te);
		Thread.sleep(600);

		//main's step of 1.8 s under a 1 s watch ends its process
		File dir = TestEnv.tempDir();
		Process p = TestEnv.start(dir, "out.log", "java", "jk.utils.TimeoutExit");
		// The child must be ended by the watch within 10 s, printing the timeout message and not
		// the normal-exit one.
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		String out = TestEnv.read(new File(dir, "out.log"));
		assertTrue(out, out.contains("发送超时退出") && !out.contains("正常退出"));
	}
}
