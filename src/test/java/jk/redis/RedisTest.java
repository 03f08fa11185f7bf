/*
 * Runs a redis-server child on a free port, waits for its PONG, and tests RedisUtil and JkSlaver's
 * Redis service against it; each child goes into procs and is destroyed after the class. One test
 * checks the database and password taken from the URL, one that a failing helper gives its
 * connection back, and one wires a collector child, Rs485Server and startRedisService together.
 */
package jk.redis;

import static org.junit.Assert.*;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jk.JkSlaver;
import jk.TestEnv;
import jk.slave.Rs485Server;
import jk.slave.RunDat_tmp;
import jk.slave.SlaveSite;
import jk.utils.RedisUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisDataException;

public class RedisTest {
	static final List<Process> procs = new ArrayList<>();
	static File dir;
	static int port;

	@BeforeClass
	public static void startRedis() throws Exception {
		dir = TestEnv.tempDir();
		port = TestEnv.freePort();
		// An empty --save turns off snapshots, so nothing is written to disk.
		procs.add(TestEnv.start(dir, "redis.log", "redis-server", "--port", "" + port, "--save", ""));
		TestEnv.await(() -> {
			try (Jedis j = new Jedis("localhost", port)) {
				return "PONG".equals(j.ping());
			} catch (Exception starting) {
				return false;
			}
		}, 10000);
	}

	@AfterClass
	public static void stop() {
		for (Process p : procs) p.destroy();
	}

	@Test
	public void poolFromUrlWithAndWithoutPassword() throws Exception {
		JedisPool open = RedisUtil.CreateJedisPool("redis://localhost:" + port + "/4", 1000, 2, 1);
		try (Jedis j = open.getResource()) {
			j.set("k", "v");
			j.select(0);
			assertNull(j.get("k")); //it was written in db 4
			// The password applies to new connections, so the next pool must carry it in its URL;
			// it is reset afterwards so other tests connect without one.
			j.configSet("requirepass", "pw");
		}
		JedisPool auth = RedisUtil.CreateJedisPool("redis://pw@localhost:" + port + "/3", 1000, 2, 1);
		try (Jedis j = auth.getResource()) {
			j.set("k", "v");
			j.select(0);
			assertNull(j.get("k")); //it was written in db 3
			j.configSet("requirepass", "");
		}
	}

	@Test
	public void helpersGiveTheirConnectionBackOnErrors() throws Exception {
		JedisPool pool = RedisUtil.CreateJedisPool("redis://localhost:" + port, 1000, 1, 1);
		RunDat_tmp dat = new RunDat_tmp(1, JkSlaver.jsonMapperFmt.readValue(new File("etc/slave.json"), SlaveSite.class));
		try (Jedis j = pool.getResource()) {
			// A plain string at code:rtd makes updateRtd2 fail with a JedisDataException.
			j.set(dat.code + ":rtd", "not a hash");
		}
		assertThrows(JedisDataException.class, () -> RedisUtil.updateRtd2(pool, dat));
		// No active connection left shows it went back to the pool despite the exception.
		assertEquals(0, pool.getNumActive());
		assertThrows(JedisDataException.class, () -> RedisUtil.mget(pool, new String[0]));
		assertEquals(0, pool.getNumActive());
	}

	@Test
	public void pushesUnitDataTakesSettingsAndCommands() throws Exception {
		TestEnv.collector(dir, procs, "1.14=120");
		SlaveSite site = JkSlaver.jsonMapperFmt.readValue(new File("etc/slave.json"), SlaveSite.class);
		site.cycle = 1000;
		JkSlaver.site = site;
		// The name used in every channel and key checked below.
		JkSlaver.scd = "slxq";
		System.setProperty("rs485.port", dir + "/rs485");
		JkSlaver.rs485Server = new Rs485Server(site, dir);
		JkSlaver.rs485Server.start();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		Rs485Server.dmpsMax = 30000;
		System.setProperty("redisUrl", "redis://localhost:" + port);
		JkSlaver.startRedisService();
		Jedis j = new Jedis("localhost", port);

		//a command on the site's channel reaches the device, one for another site doesn't
		TestEnv.await(() -> j.publish("fzkz:other", "010600060004") > 0, 5000);
		// Unit 01, function 06, writes 3 into register 5.
		j.publish("fzkz:slxq", "010600050003");
		TestEnv.await(() -> site.zl[0][5] == 3, 8000);
		assertEquals(0, site.zl[0][6]);

		//an Updator stopped in its first wait ends; the service's own starts after a minute, then every 5 s
		Thread stopped = new Thread(new Updator());
		stopped.start();
		stopped.interrupt();
		stopped.join(2000);
		assertFalse(stopped.isAlive());
		// 75 s leaves 15 s past the first minute.
		TestEnv.await(() -> j.exists("fzsj:slxq:ll10"), 75000);
		assertEquals("30000", j.hget("fzsd:slxq", "dmpsMax")); //written when both are empty
		// 120 is the value preset at unit 1, register 14; 3 is the one the published command
		// wrote.
		assertEquals("120", j.get("fzsj:slxq:ll10"));
		assertEquals("3", j.get("fzsj:slxq:dl21"));
		assertTrue(j.ttl("fzsj:slxq:ll10") > 50);
		assertEquals("4", j.hget("fzsd:slxq", "jzs"));
		long tm = Instant.parse(j.hget("fzlive", "slxq").substring("tm=".length())).toEpochMilli();
		assertTrue(Math.abs(tm - System.currentTimeMillis()) < 60000); //UTC, as its Z says
		TimeZone.setDefault(zone);
		j.hset("fzsd:default", "dmpsMax", "100");
		// With both hashes set, the site's 200 is expected to win over the default's 100.
		j.hset("fzsd:slxq", "dmpsMax", "200");
		TestEnv.await(() -> Rs485Server.dmpsMax == 200, 8000);
		j.close();
	}
}
