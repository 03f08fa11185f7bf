/*
 * Runs a data-collection slave station: start() loads the site settings from etc/slave.json into
 * the shared static site, then starts the HTTP, WebSocket, UDP and RS-485 services, connects to
 * Redis and sends the station description to the master. zl_working() then loops on the main
 * thread. Each pass it checks for a stop file, compares a hash of the site settings once a minute
 * and saves any change, writes each unit's new data to a monthly .flr file and reports it upward,
 * and sends a heartbeat once a minute. The anonymous UDP handler answers commands and records
 * acknowledgement timestamps in mastersIp, and wk_up_dat() polls that map to decide when to stop
 * resending. site, mastersIp and sUdpEndpoint are static and shared by the loop and the handler
 * threads.
 */
package jk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jk.flr.H40;
import jk.flr.Hdr;
import jk.redis.FzRedisSubscriberListener;
import jk.redis.Updator;
import jk.slave.Rs485Server;
import jk.slave.RunDat_tmp;
import jk.slave.SlaveSite;
import jk.slave.SlaveSite_tmp;
import jk.slave.WebServer;
import jk.slave.WebSocketServer;
import jk.utils.RedisUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xsocket.WorkerPool;
import org.xsocket.datagram.Endpoint;
import org.xsocket.datagram.IDatagramHandler;
import org.xsocket.datagram.IEndpoint;
import org.xsocket.datagram.UserDatagram;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

/**
 * 数据采集从站服务。<br>
 * <ol>
 * <li>485串口对接采集器，</li>
 * <li>采集机组数据，</li>
 * <li>保存到本地数据文件，</li>
 * <li>数据保存后通过UDP向上级服务发送，</li>
 * <li>监听来自上级服务的UDP命令，</li>
 * <li>监听http/WebSocket请求显示数据。</li>
 * </ol>
 */
public class JkSlaver
{
	public static final Logger log = LoggerFactory.getLogger(JkSlaver.class);

	/**
	 * Working directory of the process; etc/slave.json, data, stop and the default web directory
	 * are all resolved against it.
	 */
	public static final File homeDir = new File(SystemUtils.USER_DIR);    //主目录

	/**
	 * 格式化显示Json数据的mapper
	 * {@link #jsonMapperFmt}是全局的多线程安全使用对象。
	 */
	public static ObjectMapper jsonMapperFmt = new ObjectMapper();

	/**
	 * 紧凑模式数据的Json Mapper，利于数据传输 。
	 * {@link #jsonMapperMini}是全局的多线程安全使用对象。
	 */
	public static ObjectMapper jsonMapperMini = new ObjectMapper();

	static
	{
		//格式化的Json输出
		jsonMapperFmt.configure(SerializationFeature.INDENT_OUTPUT, true);
		//紧凑的Json输出
		jsonMapperMini.configure(SerializationFeature.INDENT_OUTPUT, false);
	}

	/**
	 * Stays null if CreateJedisPool throws, and startRedisService still starts the updater thread
	 * and the subscriber with that value.
	 */
	public static JedisPool jedisPool;

	public static void startRedisService()
	{
		// The redisUrl system property overrides the default connection URL.
		String rdsUrl = System.getProperty("redisUrl", "redis://<redis-password>@redis.example:6379/2");
		try
		{
			jedisPool = RedisUtil.CreateJedisPool(rdsUrl, 1000, 10, 2);
			log.info("连接redis成功:" + rdsUrl.replaceAll("//[^@/]*@", "//***@"));
		}
		catch (Exception e)
		{
			log.error("连接redis异常:", e);
		}

		//推送机组运行数据到redis
		new Thread(new Updator()).start();

		//监听来自redis的指令
		RedisUtil.startSubscriber(jedisPool, new FzRedisSubscriberListener(), "fzkz:*");
	}

	/**
	 * Produces "tm=" followed by the current UTC time as yyyy-MM-ddTHH:mm:ssZ; updateRtd stores it
	 * under this station's code in the fzlive hash.
	 */
	static String status()
	{
		String tm = DateFormatUtils.formatUTC(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
		return String.format("tm=%s", tm);
	}

	/**
	 * 推送机组实时数据到redis
	 */
	public static void updateRtd(JedisPool pool)
	{
		// Keys are a field prefix plus the 1-based unit number, so unit index 0 gives "gw21" from
		// zl[0][11]; hw2 and hw1 both take column 12. The station-level keys end in 0 and come
		// from the calGw1/calGy1/calHy1 results and zl[0][14].
		Map<String, String> hash = new HashMap<>();
		SlaveSite site = JkSlaver.site;
		for (int i = 0; i < site.zl.length; i++)
		{
			int jzh = i + 1;
			hash.put("gw2" + jzh, String.valueOf(site.zl[i][11]));
			hash.put("hw2" + jzh, String.valueOf(site.zl[i][12]));
			hash.put("hw1" + jzh, String.valueOf(site.zl[i][12]));
			hash.put("gy2" + jzh, String.valueOf(site.zl[i][8]));
			hash.put("hy2" + jzh, String.valueOf(site.zl[i][9]));
			hash.put("pl2" + jzh, String.valueOf(site.zl[i][3]));
			hash.put("dl2" + jzh, String.valueOf(site.zl[i][5]));
			hash.put("ll2" + jzh, String.valueOf(site.zl[i][1]));
			hash.put("pl1" + jzh, String.valueOf(site.zl[i][2]));
			hash.put("dl1" + jzh, String.valueOf(site.zl[i][4]));
		}
		hash.put("gw10", String.valueOf(site.calGw1()));
		hash.put("gy10", String.valueOf(site.calGy1()));
		hash.put("hy10", String.valueOf(site.calHy1()));
		hash.put("ll10", String.valueOf(site.zl[0][14]));
		// scd must already be set by init(); with scd "ab" a key becomes "fzsj:ab:gw21".
		String prekey = String.format("fzsj:%s:", scd);
		Jedis j = null;
		try
		{
			j = pool.getResource();
			Pipeline p = j.pipelined();
			for (Map.Entry<String, String> e : hash.entrySet())
			{
				// Each per-unit value expires after 60 seconds, so readers see no value once
				// pushes stop for a minute.
				p.setex(prekey + e.getKey(), 60, e.getValue());
			}
			String hkey = String.format("fzsd:%s", scd);
			// The unit count, the "time" key and the fzlive entry are written without expiry,
			// unlike the values above.
			p.hset(hkey, "jzs", String.valueOf(site.zl.length));
			p.set(prekey + "time", DF_yMdHms_V.format(System.currentTimeMillis()));
			p.hset("fzlive", scd, status());
			// sync() sends all queued pipeline commands together; any failure is logged by message
			// only and the data is not retried.
			p.sync();
		}
		catch (Exception e)
		{
			log.error("Err:up-rtd:{}", e.getMessage());
		}
		finally
		{
			// j is null when getResource() fails; closing it hands a borrowed connection back to
			// the pool.
			IOUtils.closeQuietly(j);
		}
	}

	/**
	 * 时间格式化，yyyy-MM-dd HH:mm:ss
	 */
	public static FastDateFormat DF_yMdHms_V = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * 时间格式化，yyyyMMddHHmmss
	 */
	public static FastDateFormat DF_yMdHms = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * 时间格式化，ddHHmm
	 */
	public static FastDateFormat DF_dHm = FastDateFormat.getInstance("ddHHmm");
	/**
	 * 时间格式化，HH:mm:ss
	 */
	public static FastDateFormat DF_HHmmss_V = FastDateFormat.getInstance("HH:mm:ss");
	/**
	 * 时间格式化，s
	 */
	public static FastDateFormat DF_s = FastDateFormat.getInstance("s");
	/**
	 * 时间格式化，HHmmss
	 */
	public static FastDateFormat DF_HHmmss = FastDateFormat.getInstance("HHmmss");
	/**
	 * 时间格式化，yyyyMM
	 */
	public static FastDateFormat DF_yyyyMM = FastDateFormat.getInstance("yyyyMM");
	/**
	 * 时间格式化，mmss
	 */
	public static FastDateFormat DF_mmss = FastDateFormat.getInstance("mmss");

	/**
	 * Live station data and configuration; null until init() reads it. The loop, the UDP handler
	 * and updateRtd all read it, and the UDP handler writes myHost.
	 */
	public static SlaveSite site;

	public static File dataDir = new File(homeDir, "data"); //数据文件目录
	public static File webDir; //存放JS, css等静态资源目录

	public static Rs485Server rs485Server;

	static Thread mainThread;
	static long timeStart = System.currentTimeMillis();
	static long timeLastMcuX;  //上次调用机组
	static int errTimes;

	static WebServer httpServer;

	static WorkerPool workerPool;

	static WebSocketServer wsktServer;
	static IEndpoint sUdpEndpoint; //用于创建Server端Socket

	static
	{
		// One worker pool is shared by the HTTP server, the WebSocket server and the UDP endpoint.
		workerPool = new WorkerPool(1, 30, 10, TimeUnit.SECONDS, 10, true);
	}

	/**
	 * heartHost receives the heartbeat and one unretried copy of each report; master receives the
	 * startup sync and the retried reports. Both addresses may send C# and set# commands.
	 */
	static String heartHost = System.getProperty("heartHost", "center.example");
	static String master = System.getProperty("master", "center.example");
	/**
	 * Maps a sender's IP address string to the highest acknowledged data timestamp; the UDP
	 * handler and upResp write it, and wk_up_dat clears and polls it.
	 */
	static ConcurrentHashMap<String, Long> mastersIp = new ConcurrentHashMap<>();

	public static void main(String[] args)
	{
		String usage = "java jk.JkSlaver start|stop";

		// With no arguments the usage is printed and the program starts as if "start" had been
		// given.
		if (args.length == 0)
		{
			System.out.println(usage);
			args = new String[] { "start" };
		}
		if ("start".equals(args[0]))
		{
			start(args);
		}
		else if ("stop".equals(args[0]))
		{
			stop(args);
		}
		else
		{
			System.out.println(usage);
		}
	}

	/**
	 * Site settings file; a changed in-memory site is written back here, with the old file renamed
	 * first.
	 */
	private static File siteFile = new File(homeDir, "etc/slave.json");

	/**
	 * If this file exists, zl_working exits on its next pass.
	 */
	private static File stopFile = new File(homeDir, "stop");

	/**
	 * Lower-cased site code, used in the Redis key names.
	 */
	public static String scd;

	public static void start(String[] args)
	{
		System.out.println("设置JVM参数： -Djava.util.logging.config.file=logging.properties -Dlogs.dir=.");
		//程序主线程，
		mainThread = Thread.currentThread();
		// The thread that calls start() becomes the collection loop, because zl_working() never
		// returns normally.
		mainThread.setName("J_S_W");
		log.info("start...");
		//删除停止标志文件
		if (stopFile.exists())
		{
			// A leftover stop file is removed so the new loop does not exit right away.
			stopFile.delete();
		}
		try
		{
			//设置默认的web页面目录
			String webdir = System.getProperty("web.dir");
			if (webdir == null)
			{
				webdir = homeDir + "/web";
				System.out.println("web页面根目录未指定（-Dweb.dir），使用默认值:" + webdir);
			}
			webDir = new File(webdir);

			//初始化
			if (!init())
			{
				// In the shown code init() either returns true, exits, or throws; a throw reaches
				// the outer catch and exits with status 1.
				System.exit(2);
			}
			// Runs after init() because updateRtd needs site and scd to be set.
			startRedisService();

			//同步站点信息
			try
			{
				// Sends "I?" plus compact site JSON with every whitespace character removed,
				// including any inside string values, to port 14000 on master. A failure is only
				// logged, and the same reply is given later to an "I?" query.
				String msg = "I?" + jsonMapperMini.writeValueAsString(site).replaceAll("\\s+", "");
				UserDatagram pkg = new UserDatagram(master, 14000, msg.getBytes());
				sUdpEndpoint.send(pkg);
				log.info(pkg.getRemoteAddress() + ":UDP-->" + msg);
			}
			catch (Exception e)
			{
				log.error("同步站点信息异常", e);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			System.exit(1);
		}
		// Blocks forever; the process ends only through System.exit.
		zl_working();
	}

	public static void stop(String[] args)
	{
		Thread.currentThread().setName("J_S_S");
		log.info("stop...");
		System.exit(0);

		try
		{
			//创建停止标志文件，主循环会检测
			log.info("创建停止文件，要求停止工作...");
			if (stopFile.createNewFile())
			{
				log.info("创建停止文件成功：" + stopFile);
				log.info("主线程状态:" + mainThread.getState());
				mainThread.interrupt();
			}
			else
			{
				log.info("创建停止文件失败：" + stopFile);
			}
		}
		catch (IOException e)
		{
			log.error("创建停止文件出错，强制退出", e);
			System.exit(-1);
		}
	}

	/**
	 * The order matters: site must be loaded before the servers read their ports from it, and the
	 * UDP endpoint must exist before start() sends the sync datagram.
	 */
	static boolean init() throws Exception
	{
		//确保数据文件夹存在
		if (!dataDir.exists())
		{
			dataDir.mkdirs();
		}

		//加载站点配置信息
		try
		{
			log.info("加载站点参数..." + siteFile);
			site = jsonMapperFmt.readValue(siteFile, SlaveSite.class);
			// Requires site.code to be non-null; otherwise the catch below treats it like an
			// unreadable file.
			scd = site.code.toLowerCase();
		}
		catch (Exception e)
		{
			// Writes a default SlaveSite as slave.json.template next to the settings file, then
			// exits with status 1.
			jsonMapperFmt.writeValue(new File(siteFile + ".template"), new SlaveSite());
			System.err.println("请修改参数配置:" + siteFile);
			System.exit(1);
		}

		//启动HTTP服务
		startHttpServer();

		//启动WebSocket服务
		startWebSocketServer();

		//启动UDP服务器
		startSUdpEndpoint(site.udpPort);

		//启动485服务
		startRs485Server();

		return true;
	}

	static boolean startRs485Server()
	{
		rs485Server = new Rs485Server(site, dataDir);
		rs485Server.start();
		return true;
	}

	static boolean startHttpServer() throws Exception
	{
		// HTTP is disabled when httpPort is zero or negative; an existing port with a missing web
		// directory throws, which makes start() exit.
		if (site.httpPort <= 0) return false;

		if (!webDir.exists())
		{
			throw new FileNotFoundException("web.dir属性指定的Web目录不存在：" + webDir);
		}

		httpServer = new WebServer(workerPool, site.httpPort, webDir.toString());
		httpServer.run();

		return true;
	}

	static void startWebSocketServer()
	{
		//初始化Socket服务端
		wsktServer = new WebSocketServer(workerPool, site.wsktPort);
		wsktServer.run(); //启动
	}

	/**
	 * 启动UDP服务端
	 */
	static void startSUdpEndpoint(int port) throws Exception
	{
		//实现数据到达事件处理
		IDatagramHandler hdlr = new IDatagramHandler()
		{
			@Override
			public boolean onDatagram(IEndpoint edp) throws IOException
			{
				UserDatagram req = edp.receive(1000); //接收消息
				// A null receive result means there is nothing to handle, and the handler reports
				// success.
				if (req == null) return true;
				SocketAddress client = req.getRemoteSocketAddress();
				String msg = req.readString();
				log.info(Thread.currentThread().getName() + "@SUDP:[" + client + "]<--:" + req.getSize() + "::" + msg);
				InetAddress from = req.getRemoteAddress();
				// Control (C#) and setting (set#) commands are only accepted from the address that
				// master or heartHost resolves to now, looked up on each datagram. All other
				// commands are answered for any sender.
				if ((msg.startsWith("C#") || msg.startsWith("set#")) && !from.equals(InetAddress.getByName(master))
						&& !from.equals(InetAddress.getByName(heartHost)))
				{//只接受主站的控制和设置指令
					log.warn("拒绝非主站指令:" + client);
					return true;
				}

				if (msg.startsWith("C#"))
				{
					String res = null;
					try
					{
						// The text after "C#" goes to the RS-485 server; its reply, or "ERR:" plus
						// the exception text, is sent back to the sender.
						res = rs485Server.awaitRtCmd(msg.substring(2));
					}
					catch (Exception e)
					{
						res = "ERR:" + e.toString();
					}
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), res.getBytes());
					sUdpEndpoint.send(pkg);
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
				}
				else if (msg.startsWith("R#"))
				{//机组数据上报响应
					msg = msg.substring(2);
					// The split uses limit -1 so that empty trailing fields are kept; ps[0]
					// becomes myHost and ps[2] is the acknowledged timestamp.
					String[] ps = msg.split("\\|", -1);
					JkSlaver.site.myHost = ps[0];
					// 解析上次更新[ts]并存储
					String rmt = req.getRemoteAddress().getHostAddress();

					if (ps.length > 2)
					{
						try
						{
							long ack = Long.parseLong(ps[2]);
							Long tm = mastersIp.get(rmt);
							// Only a larger value is stored, so "R#h|x|500" after an ack of 700
							// leaves 700 in place, and a late, older ack cannot lower it.
							if (tm == null || ack > tm)
							{
								mastersIp.put(rmt, ack);
							}
						}
						catch (Exception e)
						{
							log.error("解析服务器UDP确认时戳异常" + ps[2], e);
						}
					}
					else
					{
						log.warn("确认消息缺失时戳，请升级主站程序！");
					}
					return true;
				}
				else if (msg.startsWith("QR#"))
				{//数据请求指令响应
					try
					{
						// Returns every unit's zl row as one JSON array; a serialization failure
						// is rethrown as IOException from the handler.
						String res = jsonMapperMini.writeValueAsString(site.zl);
						UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), res.getBytes());
						sUdpEndpoint.send(pkg);
						log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
						return true;
					}
					catch (Exception e)
					{
						log.error("异常", e);
						throw new IOException(e);
					}
				}
				else if (msg.startsWith("GDD#"))
				{//机组数据查询指令响应
					try
					{
						String dat = msg.substring("GDD#".length());
						// An empty payload becomes "0", which is out of range, so "GDD#" returns
						// all units, while "GDD#3" returns zl[2] when areaCount is at least 3. A
						// non-numeric payload throws and is rethrown as IOException.
						if (dat == null || dat.length() == 0) dat = "0";
						int addr = Integer.parseInt(dat);
						if (addr >= 1 && addr <= site.areaCount)
						{
							dat = jsonMapperMini.writeValueAsString(site.zl[addr - 1]);
						}
						else
						{
							dat = jsonMapperMini.writeValueAsString(site.zl);
						}
						UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), dat.getBytes());
						sUdpEndpoint.send(pkg);
						log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
						return true;
					}
					catch (Exception e)
					{
						log.error("异常", e);
						throw new IOException(e);
					}
				}
				else if (msg.equalsIgnoreCase("I?"))
				{
					// A bare "I?", in any letter case, returns the full site description in the
					// same form as the startup sync.
					msg = "I?" + jsonMapperMini.writeValueAsString(site).replaceAll("\\s+", "");
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes());
					sUdpEndpoint.send(pkg);
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
					return true;
				}
				else if (msg.startsWith("I?"))
				{  //跨站组态查询
					//获取机组的点表信息 并发送回来。
					String scode = msg.substring(2).trim();

					// The unit address is the number after the first "_", so "I?ab_5" builds a
					// SlaveSite_tmp for unit 5. Without "_" the empty string fails parseInt, and
					// that exception leaves the handler.
					int mcuaddr = Integer.parseInt(StringUtils.substringAfter(scode, "_"));
					SlaveSite_tmp s = new SlaveSite_tmp(mcuaddr, site);
					msg = "I?" + jsonMapperMini.writeValueAsString(s).replaceAll("\\s+", "");
					UserDatagram pkg = new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes());
					sUdpEndpoint.send(pkg);
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));

					return true;

				}
				else if (msg.equals("?"))
				{//心跳查询
					// A "?" heartbeat query gets the same "code@host" text as the periodic
					// heartbeat.
					msg = genHeartMsg();
					sUdpEndpoint.send(new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes()));
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
				}
				else if (msg.startsWith("set#"))
				{//设置指令
					msg = msg.substring("set#".length());
					// Only the dmps key is recognised: "true" or "false" (any case) sets the flag,
					// other values leave it unchanged, and the reply is "ok:dmps=" plus the
					// current value. Any other set# text is echoed back without the "set#" prefix.
					if (msg.startsWith("dmps="))
					{
						msg = msg.substring("dmps=".length());
						if ("true".equalsIgnoreCase(msg))
						{
							Rs485Server.dmpsTest = true;
						}
						else if ("false".equalsIgnoreCase(msg))
						{
							Rs485Server.dmpsTest = false;
						}
						msg = "ok:dmps=" + Rs485Server.dmpsTest;
					}
					sUdpEndpoint.send(new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes()));
					log.info(String.format("[%s]UDP-->%s", req.getRemoteSocketAddress(), msg));
				}
				else
				{
					// Messages that match no command are echoed back to the sender unchanged.
					sUdpEndpoint.send(new UserDatagram(req.getRemoteSocketAddress(), msg.getBytes()));
				}
				return true;
			}
		};

		//启动服务器监听UDP请求消息，
		int recvPkgSize = 1024;
		// Binds every local interface on the configured UDP port, with datagram size 1024 and the
		// shared worker pool running the handler.
		sUdpEndpoint = new Endpoint(recvPkgSize, hdlr, workerPool, InetAddress.getByName("0.0.0.0"), port);
		log.info("start SUDPServer Listening" + sUdpEndpoint.getLocalAddress() + ":" + sUdpEndpoint.getLocalPort());
	}

	/**
	 * 生成UDP心跳消息
	 */
	static String genHeartMsg()
	{
		// Produces "code@host", where host comes from the COMPUTERNAME environment variable; when
		// that is unset, String.format writes "null".
		return String.format("%s@%s", site.code, System.getenv("COMPUTERNAME"));
	}

	/**
	 * Parses an "R#"-style reply from the HTTP upload like the UDP handler does, but stores the
	 * ack without comparing it and keys it by the given host string, not by a resolved IP.
	 */
	static void upResp(String msg, String rmt)
	{
		msg = msg.substring(2);
		String[] ps = msg.split("\\|", -1);
		JkSlaver.site.myHost = ps[0];
		log.warn("收到udp上报确认:" + mastersIp);
		if (ps.length > 2)
		{
			try
			{
				long ack = Long.parseLong(ps[2]);
				mastersIp.put(rmt, ack);
			}
			catch (Exception e)
			{
				log.error("解析服务器UDP确认时戳异常" + ps[2], e);
			}
		}
		else
		{
			log.warn("确认消息缺失时戳，请升级主站程序！");
		}
	}

	/**
	 * Posts "R#" plus the unit's JSON to port 55555 on master with the site code as id, then
	 * passes the reply to upResp; returns true on success and false on any exception.
	 */
	static boolean wk_up_dat_http(int mcuAddr, long timeout)
	{
		OutputStream os = null;
		InputStream is = null;
		try
		{
			RunDat_tmp r = new RunDat_tmp(mcuAddr, site);
			String sb = "R#" + jsonMapperMini.writeValueAsString(r);
			URL url = new URL(String.format("http://%s:55555/r/up?id=%s", master, r.code));
			URLConnection uc = url.openConnection();
			uc.setDoOutput(true);
			uc.setDoInput(true);
			os = uc.getOutputStream();
			os.write(sb.getBytes("utf-8"));
			os.flush();
			// The body is finished and closed before getInputStream() sends the request and reads
			// the reply.
			os.close();
			is = uc.getInputStream();
			String res = IOUtils.toString(is, "utf-8");
			log.info("http-up:{}/{}", res, sb);
			upResp(res, url.getHost());
			return true;
		}
		catch (Exception e)
		{
			log.error("http上报异常:", e);
			return false;
		}
		finally
		{
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * 向服务器上报机组运行数据
	 * @param mcuAddr 机组地址:1-N
	 * @return 始终返回false
	 */
	static boolean wk_up_dat(int mcuAddr, long timeout)
	{
		String sb = null;
		byte[] buf = null;

		try
		{
			// mcuAddr is 1-based, so unit 1 reads zl[0].
			log.info(String.format("机组%s: %s", mcuAddr, Arrays.toString(site.zl[mcuAddr - 1])));

			//向上级发送UDP指令
			RunDat_tmp r = new RunDat_tmp(mcuAddr, site);
			sb = "R#" + jsonMapperMini.writeValueAsString(r);

			log.info(String.format("机组%s: %s", mcuAddr, sb));
			// The error codes are logged in hex when either is non-zero, but the report is sent
			// anyway.
			if (r.ErrCodeS1 != 0 || r.ErrCodeS2[0] != 0)
			{
				log.warn(String.format("ErrCodeS1=%x, ErrCodeS2=%x", r.ErrCodeS1, r.ErrCodeS2[0]));
			}

			buf = sb.getBytes();
			// The heartHost copy is sent once; only the master copy below is repeated.
			UserDatagram pkg = new UserDatagram(heartHost, 14000, buf);
			sUdpEndpoint.send(pkg);
		}
		catch (Exception e)
		{
			log.error(String.format("UDP heartHost ERR[%d]机组-->%s:", mcuAddr, heartHost), e);
		}

		// All earlier acks are dropped, so only an ack received during this report can end the
		// retry loop.
		mastersIp.clear();
		String ip = null;
		//重发直到收到确认或超时
		int i = 1;
		while (true)
		{
			try
			{
				// master is resolved on every attempt, and the ack is looked up under this IP
				// string, so it must come from that address.
				ip = InetAddress.getByName(master).getHostAddress();
				UserDatagram pkg = new UserDatagram(ip, 14000, buf);
				sUdpEndpoint.send(pkg);
				if (log.isDebugEnabled()) log.debug(mcuAddr + "#" + i + ":UDP-->" + sb);
			}
			catch (Exception e)
			{
				log.error(String.format("UDP RunDat ERR[%d]机组-->%s:", mcuAddr, ip), e);
			}
			try
			{
				Thread.sleep(400);
			}
			catch (Exception e)
			{
				// An interrupt during the pause ends the report at once.
				return false;
			}
			Long at = mastersIp.get(ip);
			// An ack counts only if it is at least this unit's data time: with zlTime 1000, an ack
			// of 1000 stops, while 900 triggers another send.
			if (at != null && at >= site.zlTime[mcuAddr - 1])
			{
				if (log.isDebugEnabled())
				{
					log.debug(String.format("上报[%1$ts], %2$s次后接收到服务器确认：%3$ts",
							site.zlTime[mcuAddr - 1], i, at));
				}
				return false;
			}
			// With a deadline 2000 ms after the call and 400 ms pauses, sends happen at roughly 0,
			// 400, 800, 1200 and 1600 ms, and the 2000 ms check breaks the loop.
			if (System.currentTimeMillis() >= timeout)
			{
				break;
			}
			i++;
		}
		log.warn(String.format("分机[%4$d]上报[%1$tS], %2$s次后超时[%3$tL]：未接收到服务器确认",
				site.zlTime[mcuAddr - 1], i, System.currentTimeMillis(), mcuAddr));

		return false;
	}

	/**
	 * 处理采集工作
	 */
	static void zl_working()
	{
		//上次存储的站点信息
		String md1 = null, js2 = null, md2 = null;
		//上次存盘时戳，用于检测实时数据更新
		long[] lastSaveTime = new long[site.areaCount];
		//各机组数据文件头
		Hdr[] hdr = new Hdr[site.areaCount];

		// Starting both timers at 0 makes the first pass take the settings hash and send a
		// heartbeat at once.
		long time = 0, lastLiveTime = 0, lastCheckTime = 0;
		for (; ; )
		{
			time = System.currentTimeMillis();
			//主程序退出以停止文件删除为标志
			if (stopFile.exists())
			{
				// If the stop file cannot be deleted, it is deleted when the JVM exits; start()
				// also removes any leftover copy.
				if (!stopFile.delete())
				{
					stopFile.deleteOnExit();
				}
				log.info("检测到停止文件:" + stopFile);
				log.info("结束，退出工作.");
				System.exit(0);
				return;
			}

			//检测: 配置文件(1分钟/次)
			if ((time - lastCheckTime) > 60 * 1000)
			{//时间到，检测站点配置变更
				// The first check only records an MD5 of the site JSON. Later checks compare
				// against it and, on a change, rename the file to a name ending in yyyyMMddHHmmss
				// and write the current site. If the rename fails, md1 stays the same, so the save
				// is tried again a minute later.
				lastCheckTime = time;
				try
				{
					if (md1 == null)
					{
						md1 = DigestUtils.md5Hex(jsonMapperFmt.writeValueAsString(site));
					}
					else
					{
						js2 = jsonMapperFmt.writeValueAsString(site);
						md2 = DigestUtils.md5Hex(js2);
						if (!md1.equals(md2))
						{//发现改变
							File oldSf = new File(siteFile.getAbsoluteFile() + "." + DF_yMdHms.format(System.currentTimeMillis()));
							log.warn("检测到站点配置变更，保存历史配置：" + oldSf);
							if (siteFile.renameTo(oldSf))
							{
								jsonMapperFmt.writeValue(siteFile, site);
								md1 = md2;
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("保存文件失败：" + siteFile, e);
				}
			}

			//检测: 机组数据
			for (int i = 0; i < site.areaCount; i++)
			{
				//有变化，存储到文件
				if (lastSaveTime[i] < site.zlTime[i])
				{
					//保存到文件
					String fn = String.format("%1$s-%2$02x-%3$tY%3$tm.flr",
							site.code, i + 1, site.zlTime[i]);
					// The name is code, the unit number as two hex digits, and the year and month
					// of the data time; code "ab" with unit 10 gives "ab-0a-" plus yyyyMM and
					// ".flr". A new month therefore starts a new file with a new header.
					File datFile = new File(dataDir, fn);

					//存储数据到文件
					int id = 0;
					long addr = -1;
					try
					{
						if (!datFile.exists())
						{//创建文件并写入文件头
							if (!datFile.getParentFile().exists())
							{
								datFile.getParentFile().mkdirs();
							}
							// A new file's header holds the metadata, a "code:name" label, and the
							// first record's time as btime.
							hdr[i] = new Hdr(site.meta, site.code + ":" + site.name);
							hdr[i].btime = site.zlTime[i];
							H40.writeHeader(datFile, hdr[i]);
						}
						else if (hdr[i] == null)
						{//第一次加载文件头，
							// An existing file's header is read once per unit per run; if it does
							// not match the current metadata, the process exits with status 1.
							hdr[i] = H40.readHeader(datFile);
							if (!hdr[i].match(new Hdr(site.meta, "")))
							{
								System.err.println("数据文件头数据不匹配：" + hdr[i]);
								System.exit(1);
							}
						}

						//写入文件
						int[] record = ArrayUtils.addAll(site.zl[i], site.sv[i]);
						// The record slot comes from the data time relative to the header, so
						// repeated writes with the same time overwrite the same position.
						id = Hdr.calRecordId(site.zlTime[i], hdr[i]);
						addr = Hdr.calRecordAddr(id, hdr[i]);
						byte[] buf = H40.encodeRecord(hdr[i], record);
						H40.write(datFile, addr, buf);
						if (log.isDebugEnabled())
						{
							log.debug(String.format("保存[%1$tT.%1$tL]数据到[%2$s: %3$x]成功:%4$s",
									site.zlTime[i], fn, addr, Arrays.asList(ArrayUtils.toObject(record))));
						}
						//记录保存状态
						lastSaveTime[i] = site.zlTime[i];
					}
					catch (Exception e)
					{
						// lastSaveTime is not advanced on failure, so the save is retried on the
						// next pass, and the report below is still sent.
						log.error(String.format("保存[%1$tT.%1$tL]数据到[%2$s]失败:", site.zlTime[i], fn), e);
					}

					//向上报告机组数据
					try
					{
						// Setting the -Dup system property switches reporting to HTTP. Each report
						// can block for about two seconds, which delays the other units in the
						// same pass.
						if (null != System.getProperty("up"))
						{
							wk_up_dat_http(i + 1, System.currentTimeMillis() + 2000);
						}
						else
						{
							wk_up_dat(i + 1, System.currentTimeMillis() + 2000);
						}
					}
					catch (Exception e)
					{
						log.error("异常", e);
					}
				}//has new data

			} //for.each mcu

			//UDP向上报告心跳
			if ((time - lastLiveTime) > 60 * 1000)
			{
				// The heartbeat goes to port 14000 on heartHost once a minute; send failures are
				// ignored.
				lastLiveTime = time;
				try
				{
					sUdpEndpoint.send(new UserDatagram(heartHost, 14000, genHeartMsg().getBytes()));
				}
				catch (Exception e)
				{
					//服务可能未启动，不检测
				}
			}

			//延时0.5s
			try
			{
				// The loop polls every half second, and an interrupt only cuts the pause short.
				Thread.sleep(500);
			}
			catch (Exception e)
			{
			}
		}
	}
}
