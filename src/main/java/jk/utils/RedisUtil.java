package jk.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jk.slave.RunDat_tmp;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

public class RedisUtil {
	public static final Logger log=LoggerFactory.getLogger(RedisUtil.class);
	public static void main(String[] args) throws InterruptedException {
		FastDateFormat df=FastDateFormat.getInstance("HH:mm:ss");
		// Pool of at most 3 connections with 1 idle and a 1000 ms socket timeout, so a borrow
		// waits up to 2000 ms.
		JedisPool pool=CreateJedisPool("redis://REDIS_PASSWORD@redis.example:6379/2", 1000, 3, 1);
		try(Jedis j=pool.getResource()){ System.out.println(j.time()); }
		log.debug("start...");
		try{
		log.debug("sub...");
		// psubscribe treats "rtd" as a pattern, so messages arrive through onPMessage and not
		// onMessage.
		startSubscriber(pool, new JedisPubSub() {
			@Override
			public void onPSubscribe(String pattern, int subscribedChannels) {
				super.onPSubscribe(pattern, subscribedChannels);
				log.debug("sub ok "+pattern+","+subscribedChannels);
			}
			@Override
			public void onPMessage(String pattern, String channel, String message) {
				super.onPMessage(pattern, channel, message);
				log.debug(channel+"@recv:"+message);
			}
		}, "rtd");
		log.debug("send...");
		while(true){
			String t=df.format(new Date());
			// Prints waiters, active, idle and the longest borrow wait so far, so pool use can be
			// watched on each cycle.
			System.out.printf("W:%s, A:%s, I:%s Wt:%s\n",pool.getNumWaiters(),pool.getNumActive(),pool.getNumIdle(),pool.getMaxBorrowWaitTimeMillis());
			try(Jedis j=pool.getResource()){
				j.set("time", t);
				String v=j.get("time");
				j.publish("rtd", "v="+t);
				System.out.println(t+","+v+"\t"+pool.getNumActive());
			}catch (Exception e) {
				System.out.println("Err:"+e.getMessage());
			}
			Thread.sleep(5000);
		}
		}catch(Exception ignore){}
		
	}
	/**
	 * Runs the subscription on its own thread because psubscribe blocks until the subscription
	 * ends or the connection fails. After either, the finally block closes the connection and the
	 * loop borrows a new one and subscribes again. After an exception it first waits 5 s, and an
	 * interrupt during that wait ends the thread. At least one channel pattern is expected, since
	 * channels[0] is used for logging.
	 */
	public static void startSubscriber(final JedisPool pool,final JedisPubSub sub,final String... channels){
		new Thread(new Runnable(){ //独立线程，订阅时阻塞
			@Override
			public void run() {
				Jedis rdsc=null;
				for(;;){
					try{
						if(rdsc==null){
							rdsc=pool.getResource();
						}
						log.info("注册监听器:"+channels[0]);
						rdsc.psubscribe(sub, channels);
					}catch (Exception e) {
						log.error(channels[0]+":注册失败:"+sub.getClass().getSimpleName(),e);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ignore) {
							break;
						}
					}finally{
						if(rdsc!=null){
							rdsc.close();
							rdsc=null;
						}
					}
				}
			}}).start();
	}
	/**
	 * Publishes msg on channel "ch"; exceptions from borrowing or publishing reach the caller
	 * after the connection is closed.
	 */
	public static void publishWarn(final JedisPool pool,final String msg){
		Jedis c=null;
		try{
			c=pool.getResource();
			c.publish("ch",msg);
		}finally{
			if(c!=null)c.close();
		}
	}
	/**
	 * 创建redis连接池
	 * @param timeoutMills 连接超时时间
	 * @param max 最多连接数
	 * @param idle 最大空闲连接
	 */
	public static JedisPool CreateJedisPool(String url,int timeoutMills,int max,int idle){
		Pattern p=Pattern.compile("redis://(([^@]+)@)?([^:/]+)(:([0-9]+))?(/([0-9]+))?");//redis://pass@host:port/dbn
		Matcher m=p.matcher(url);
		// A URL that does not match ends the whole process with status 1.
		if(!m.find()){
			System.exit(1);
		}
		String host=m.group(3);
		String pass=m.group(2);
		String portStr=m.group(5);
		String dbnStr=m.group(7);
		int port=NumberUtils.toInt(portStr,6379);
		int dbn=NumberUtils.toInt(dbnStr,0);
		log.info(String.format("connect redis:%s,%s,%s",host,port,dbn));
		
		JedisPoolConfig jedisPoolConfig=new JedisPoolConfig();
		jedisPoolConfig.setMaxTotal(max);
		jedisPoolConfig.setMaxIdle(idle);
		// A borrow waits at most twice the socket timeout, and each borrowed connection is tested
		// first.
		jedisPoolConfig.setMaxWaitMillis(2*timeoutMills);
		jedisPoolConfig.setTestOnBorrow(true);
		// An empty or absent password is passed as null instead of as an empty string.
		if(StringUtils.isEmpty(pass)) return new JedisPool(jedisPoolConfig,host,port,timeoutMills,null,dbn);
		return new JedisPool(jedisPoolConfig,host,port,timeoutMills,pass,dbn);
	}
	
	/**
	 * Creates a connection outside any pool; it authenticates only when pass is non-empty, and the
	 * caller must close it.
	 */
	public static Jedis CreateJedis(String host,int port,String pass){
		Jedis inst=new Jedis(host,port);
		if(StringUtils.isNotEmpty(pass)){
			inst.auth(pass);
		}
		return inst;
	}
	public static List<String> mget(final JedisPool pool,final String[] keys){
		Jedis j=pool.getResource();
		try{
			return j.mget(keys);
		}finally{
			j.close();
		}
	}
	static String host=System.getProperty("redisHost","redis.example");
	static int port=NumberUtils.toInt(System.getProperty("redisPort"),6379);
	static String pass=System.getProperty("redisAuth","REDIS_PASSWORD");
	/**
	 * Database index selected by updateRtd2, taken from system property redisDbn, or 0 when that
	 * property is absent or not a number.
	 */
	static int dbn=NumberUtils.toInt(System.getProperty("redisDbn"),0);
	/**
	 * 将实时数据写入哈希 code:rtd，60秒后过期
	 * @param pool
	 * @param dat
	 */
	public static void updateRtd2(final JedisPool pool,RunDat_tmp dat){
		// A null record writes nothing.
		if(dat==null) return;
		Jedis c=pool.getResource();
		try{
			c.select(dbn);
			String key=dat.code+":rtd";
			Map<String,String> m=new HashMap<>();
			m.put("code", dat.code);
			m.put("count", Integer.toString(dat.count));
			m.put("time", Long.toString(dat.time));
			m.put("time_local", Long.toString(dat.time_local));
			m.put("bpqKG",Integer.toString(dat.bpqKG));
			m.put("CtrlPlS1", Integer.toString(dat.CtrlPlS1));
			m.put("ErrCodeS1", Integer.toString(dat.ErrCodeS1));
			m.put("GsWdS1", Integer.toString(dat.GsWdS1));
			m.put("GsYlS1", Integer.toString(dat.GsYlS1));
			m.put("HsYlS1", Integer.toString(dat.HsYlS1));
			m.put("LlS1", Integer.toString(dat.LlS1));
			m.put("SbDlS1", Integer.toString(dat.SbDlS1));
			m.put("Sw", Integer.toString(dat.Sw));
			// Per-index fields get the suffix _i for i from 0 to count-1, so count=2 yields
			// CtrlPlS2_0 and CtrlPlS2_1; every array used here must hold at least count entries.
			for(int i=0;i<dat.count;i++){
				m.put("CtrlPlS2_"+i, Integer.toString(dat.CtrlPlS2[i]));
				m.put("SbDlS2_"+i, Integer.toString(dat.SbDlS2[i]));
				m.put("LlS2_"+i, Integer.toString(dat.LlS2[i]));
				m.put("BsBpqFlag_"+i, Integer.toString(dat.BsBpqFlag[i]));
				m.put("HsWdS1_"+i, Integer.toString(dat.HsWdS1[i]));
				m.put("HsWdS2_"+i, Integer.toString(dat.HsWdS2[i]));
				m.put("HsYlS2_"+i, Integer.toString(dat.HsYlS2[i]));
				m.put("GsWdS2_"+i, Integer.toString(dat.GsWdS2[i]));
				m.put("GsYlS2_"+i, Integer.toString(dat.GsYlS2[i]));
				m.put("ErrCodeS2_"+i, Integer.toString(dat.ErrCodeS2[i]));
			}
			c.hmset(key, m);
			// Each call rewrites the hash and resets its expiry to 60 s, so the hash vanishes once
			// updates stop for a minute.
			c.expire(key, 60);
		}finally{
			c.close();
		}
	}
}
