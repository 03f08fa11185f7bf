package jk;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: free ports, child processes (JVMs, socat, redis-server), UDP requests. */
public class TestEnv {
	/**
	 * The port was free when the socket closed; it is not held for the caller afterwards.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static File tempDir() throws Exception {
		File d = Files.createTempDirectory("jks").toFile();
		d.deleteOnExit();
		return d;
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "utf-8");
	}

	/** A process in dir, its output in dir/log; a JVM on the tests' class path when cmd[0] is "java". */
	public static Process start(File dir, String log, String... cmd) throws Exception {
		List<String> c = new ArrayList<>(Arrays.asList(cmd));
		if (cmd[0].equals("java")) {
			// The child runs the same Java with the tests' class path, so stub and service classes
			// load as in the tests.
			c.set(0, System.getProperty("java.home") + "/bin/java");
			c.addAll(1, Arrays.asList("-cp", System.getProperty("java.class.path")));
		}
		// stdout and stderr share dir/log, and each start overwrites that file.
		return new ProcessBuilder(c).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, log)).start();
	}

	/** socat's pty pair in dir, the collector stand-in on its end dir/device; the service's end is dir/rs485. */
	public static Process collector(File dir, List<Process> procs, String... presets) throws Exception {
		File a = new File(dir, "rs485"), b = new File(dir, "device");
		// socat must be on the PATH; link= puts the two pty names into dir as links.
		procs.add(start(dir, "socat.log", "socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b));
		// socat makes the links after it starts, so the collector would otherwise open a missing
		// file.
		await(() -> a.exists() && b.exists(), 5000);
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "stub.Collector", b.getPath()));
		cmd.addAll(Arrays.asList(presets));
		procs.add(start(dir, "collector.log", cmd.toArray(new String[0])));
		// Returns the collector; socat was added to procs as well, so callers must destroy both.
		return procs.get(procs.size() - 1);
	}

	public static void await(Callable<Boolean> cond, long ms) throws Exception {
		// Polls every 50 ms. The deadline is checked only after a false result, and exceptions
		// from cond are passed on.
		for (long end = System.currentTimeMillis() + ms; !cond.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}

	/** Sends msg to the UDP port on this machine and returns the answer. */
	public static String udp(int port, String msg) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			// If no answer comes, SocketTimeoutException is thrown after 3 s, which tests expect.
			s.setSoTimeout(3000);
			byte[] b = msg.getBytes("utf-8");
			s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", port)));
			// Answers longer than 8192 bytes are cut off.
			DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
			s.receive(p);
			return new String(p.getData(), 0, p.getLength(), "utf-8");
		}
	}
}
