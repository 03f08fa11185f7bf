/*
 * Periodically fetches current weather observations as a JSON-like string, keeps the latest one in
 * a memory cache keyed by hour, and stores one fixed-size record per hour in a monthly file. A
 * Timer runs sk_syn every 5 minutes after a 2 s delay. sk_syn queries through sk_query, which
 * tries the parsed HTML page and falls back to the JSON endpoint; it then dates the result by its
 * time field and caches and saves it when the hour is new. sk_read serves an hour from the cache
 * or from its file slot, sk_get returns the cached string, and start sets WSK_DIR, the directory
 * holding the files.
 */
package jk.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 天气实况定时查询
 */
public class WeatherSkTask extends TimerTask {
	private static final Logger log=LoggerFactory.getLogger(WeatherSkTask.class);
	public static final String DEF_URL_WEATHER_SK="http://www.weather.com.cn/data/sk/101050101.html";
	public static final int DEF_DELAY=2000;
	public static final int DEF_PERIOD=5*60*1000;
	public static File WSK_DIR=null;
	/**
	 * Bytes per hourly record, and also the slot stride within each monthly file.
	 */
	public static int WSK_REC_LEN=250;
	private static ThreadLocal<SimpleDateFormat> DF_FN=new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue() {
			// One file per month, named year-month with a .wsk suffix; each thread gets its own
			// formatter because SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat("yyyy-MM.'wsk'");
		}
	};
	private static ThreadLocal<SimpleDateFormat> DF_Key=new ThreadLocal<SimpleDateFormat>(){
		@Override
		protected SimpleDateFormat initialValue() {
			// Record key made of year, month, day and hour followed by '#'; it prefixes each
			// stored record and serves as the cache time.
			return new SimpleDateFormat("yyyyMMddHH#");
		}
	};
	/**
	 * Offset of the hour's slot in its monthly file, counting days and hours from their minimums;
	 * day 3 at hour 05 gives 250*((3-1)*24+5) = 13250.
	 */
	private static long calAddr(Date time){
		Calendar cal=Calendar.getInstance();
		cal.setTime(time);
		int dd=cal.get(Calendar.DAY_OF_MONTH)-cal.getMinimum(Calendar.DAY_OF_MONTH);
		int hh=cal.get(Calendar.HOUR_OF_DAY)-cal.getMinimum(Calendar.HOUR_OF_DAY);
		return WSK_REC_LEN*(dd*24+hh);
	}
	public static  boolean sk_save(Date time,String sk){
		File df=null;
		long addr=0;
		StringBuffer dat=new StringBuffer(WSK_REC_LEN);
		RandomAccessFile raf=null;
		try{
			df=new File(WSK_DIR,DF_FN.get().format(time));
			addr=calAddr(time);
			// An existing slot is not overwritten: if the file already extends past this slot's
			// end, the write is refused.
			if(addr+WSK_REC_LEN<df.length()){
				log.error(df+":不允许重新写入:"+addr);
				return false;
			}
			// Later records start with a newline, so the file reads as one line per hour.
			if(addr>0)dat.append("\n"); //文件首条记录不加换行
			dat.append(DF_Key.get().format(time)).append(sk);
			raf=new RandomAccessFile(df,"rw");
			raf.seek(addr);
			// The record is encoded as GBK; text longer than the slot is cut at WSK_REC_LEN bytes,
			// and shorter text is padded with spaces.
			byte[] buf=dat.toString().getBytes("gbk");
			int len=buf.length;
			if(len>WSK_REC_LEN) {
				raf.write(buf,0,WSK_REC_LEN);
			}else{
				raf.write(buf);
				for(int i=WSK_REC_LEN-len;i>0;i--) raf.writeByte(' ');
			}
			// This extra byte falls at the start of the next slot, where the next hour's leading
			// newline replaces it.
			raf.writeByte(' '); //追加一个空格做分隔符
			// Forces content and metadata to disk before reporting success.
			raf.getChannel().force(true);
			if(log.isDebugEnabled())
				log.debug("ok:"+addr+"-"+raf.getFilePointer());
			return true;
		}catch (Exception e) {
			log.error("写数据失败:"+dat,e);
		}finally{
			if(raf!=null)try {raf.close();} catch (IOException ignore) {}
		}
		return false;
	}
	public static String sk_read(Date time){
		String key=DF_Key.get().format(time);
		// A cached hour is answered without touching the file.
		synchronized (cache) { if(key.equals(cache.get("time"))) return cache.get("sk"); }
		File df=null;
		long addr=0;
		RandomAccessFile raf=null;
		try{
			df=new File(WSK_DIR,DF_FN.get().format(time));
			addr=calAddr(time);
			// A file too short to hold this slot means the hour is not saved yet, so a sync is
			// tried and the cache is checked again.
			if(addr+WSK_REC_LEN>df.length()) {
				sk_syn();
				synchronized (cache) { if(key.equals(cache.get("time"))) return cache.get("sk"); }
				return null;
			}
			raf=new RandomAccessFile(df,"rw");
			raf.seek(addr);
			byte[] buf=new byte[WSK_REC_LEN];
			raf.read(buf);
			String sk=new String(buf,"gbk").trim();
			if(log.isDebugEnabled())
				log.debug(df+":"+addr+"-"+sk);
			// Padding is trimmed and the key prefix checked, so an empty or mismatched slot yields
			// null and not another hour's data.
			if(!sk.startsWith(key)) return null;
			return sk.substring(key.length());
		}catch (Exception e) {
			log.error("读数据失败:"+new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time),e);
		}finally{
			if(raf!=null)try {raf.close();} catch (IOException ignore) {}
		}
		return null;
	}
	/**
	 * 读取已缓存的天气实况数据
	 */
	public static String sk_get(){
		// An empty cache triggers one sync first; the result can still be null when the query
		// fails.
		if(cache.get("sk")==null) sk_syn(); //缓存为空立即查询一次
		return cache.get("sk");
	}
	/**
	 * 查询最新天气实况
	 */
	public static String sk_query(){
	    // The page parser returns null before minute 20 or when a field is missing. In that case
	    // the JSON endpoint is read as UTF-8, and any failure there gives null.
	    String sk=v2_sk_query(); //首选v2版
	    if(sk!=null) return sk;
		try {
			return IOUtils.toString(new URL(DEF_URL_WEATHER_SK),"utf-8");
		} catch (Exception e) {
			log.error("查询天气实况错误:"+DEF_URL_WEATHER_SK);
		}
		return null;
	}
	/**
	 * v2版天气实况查询
	 */
    public static String v2_sk_query() {
        String url = "http://www.nmc.gov.cn/publish/forecast/AHL/haerbin_iframe.html";
        String skt = "{\"weatherinfo\":{\"temp\":\"${temp}\",\"WD\":\"${WD}\",\"WS\":\"\",\"SD\":\"${SD}\",\"time\":\"${time}\"}}";
        Calendar cal=Calendar.getInstance();
        // Before minute 20 no query is made; the reading is labelled with the previous full hour,
        // so a run at 15:25 gives 14:00.
        if(cal.get(Calendar.MINUTE)<20) return null; //不到20分不查询
        cal.setTimeInMillis(cal.getTimeInMillis()-60*60*1000);
        skt = skt.replace("${time}", String.format("%1$tH:00", cal.getTimeInMillis()));
        Matcher m;
        String res=null;
        try {
            res = HttpUtil.py(url, "gbk");
        } catch (Exception e) {
            log.error("查询实时天气错误：" + url,e);
            return null;
        }
        // Each pattern finds the line holding a label and captures the text up to the next tag;
        // the temperature capture also leaves out the degree sign.
        m = Pattern.compile("^.*气温：</div>(.+)℃\\s*<.*$",Pattern.MULTILINE).matcher(res);
        if (m.find()) {
            skt = skt.replace("${temp}", m.group(1).trim());
        }
        m = Pattern.compile("^.*湿度：</div>(.+)<.*$",Pattern.MULTILINE).matcher(res);
        if (m.find()) {
            skt = skt.replace("${SD}", m.group(1).trim());
        }
        m = Pattern.compile("^.*风速：</div>(.+)<.*$",Pattern.MULTILINE).matcher(res);
        if (m.find()) {
            // Removes a trailing speed such as " 3.4M/S" and keeps only the text before it for WD,
            // while WS stays empty.
            String s=m.group(1).replaceAll("\\s+[0-9.]+M/S$", "").trim();
            skt = skt.replace("${WD}", s);
        }
        // An unfilled placeholder means the page did not match the patterns, so null sends the
        // caller to the fallback.
        return skt.contains("${") ? null : skt; //页面格式不符时改用备用查询
    }
	/**
	 * 创建定时查询任务
	 * @param dir 存放数据的目录
	 * @param daemon 是否为守护进程
	 */
	public static void start(File dir,boolean daemon){
		WSK_DIR=dir;
		if(!WSK_DIR.exists()) WSK_DIR.mkdirs();
		new Timer(WeatherSkTask.class.getSimpleName(), daemon).schedule(new WeatherSkTask(), DEF_DELAY, DEF_PERIOD);
	}
	/**
	 * Holds "time", the hour key of the cached reading, and "sk", its text; reads and updates of
	 * the pair lock on the map so the two entries stay consistent.
	 */
	private static Map<String,String> cache=Collections.synchronizedMap(new HashMap<>());
	/**
	 * Captures the HH:mm publish time from a time field with or without quotes, with hours in
	 * group 2 and minutes in group 3.
	 */
	private static Pattern ptn_time=Pattern.compile("\"?time\"?:\"?(([0-9]+):([0-9]+))\"?");
	@Override
	public void run() {
		sk_syn();
	}
	public static void sk_syn(){
		// Makes no request when the current hour's reading is already cached, so timer runs within
		// an hour that is cached cost nothing.
		if(DF_Key.get().format(new Date()).equals(cache.get("time"))) return;
		String sk=sk_query();
		if(sk==null) return ;
		try{
			Matcher m=ptn_time.matcher(sk);
			if(!m.find()) {
				log.error("提取天气实况发布时间错误:"+sk);			
				return ;
			}
			Calendar cal=Calendar.getInstance();
			Calendar cur=Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
			// At hour 0, a time with a non-zero hour belongs to the previous day; 23:00 read at
			// 00:05 is dated the day before.
			if(cur.get(Calendar.HOUR_OF_DAY)==0&&cal.get(Calendar.HOUR_OF_DAY)!=0) {//第二天0时
				if(log.isDebugEnabled()) log.debug(cur.get(Calendar.DAY_OF_MONTH)+"");
				cal.add(Calendar.DAY_OF_MONTH, -1);
			}
			Date time=cal.getTime();
			// A published hour is cached and saved only once.
			if(!DF_Key.get().format(time).equals(cache.get("time"))){ //避免重复输出
				if(log.isDebugEnabled()) log.debug(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)+" # "+sk);
				synchronized (cache) {
					cache.put("time", DF_Key.get().format(time));
					cache.put("sk", sk);
				}
				// The cache is updated before saving, and a refused or failed save leaves the
				// cache as it is.
				sk_save(time,sk);
			}
		}catch (Exception e) {
		}
	}
	public static void main(String[] args){
	    // Prints the result of one page query and then exits with status 1.
	    System.out.println(v2_sk_query());
	    System.exit(1);
		WeatherSkTask.start(new File("d:/weatherinfo"),true);
		Calendar cal=Calendar.getInstance();
		cal.set(2014, 1, 26, 0, 10, 1);
		String sk=sk_query();
		for(;sk==null;){
			sk=sk_get();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {}
		}
		SimpleDateFormat df1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat df2=new SimpleDateFormat("HH:mm");
		// Writes 365*24*2 hourly records, rolling the hour and carrying into day, month and year
		// by hand; in each record, 09:00 in the sample is replaced by that hour's HH:mm.
		for(int i=0;i<365*24*2;i++){
			System.out.println(df1.format(cal.getTime()));
			sk_save(cal.getTime(),sk.replace("09:00", df2.format(cal.getTime())));
			cal.roll(Calendar.HOUR_OF_DAY, 1);
			if(cal.get(Calendar.HOUR_OF_DAY)==cal.getMinimum(Calendar.HOUR_OF_DAY)){
				cal.roll(Calendar.DAY_OF_MONTH, 1);
				if(cal.get(Calendar.DAY_OF_MONTH)==cal.getMinimum(Calendar.DAY_OF_MONTH)){
					cal.roll(Calendar.MONTH, 1);
					if(cal.get(Calendar.MONTH)==cal.getMinimum(Calendar.MONTH))
						cal.roll(Calendar.YEAR, 1);
				}
			}
		}
	}

}
