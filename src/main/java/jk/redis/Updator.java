/*
 * Runs as a background polling loop that pulls runtime settings from Redis and pushes them into
 * the serial-side server. After a one-minute start delay, it wakes every five seconds and merges
 * the hash "fzsd:default" with the per-site hash named from the lower-cased site code. It copies
 * dmpsMax from the merged map into Rs485Server, and seeds the site hash with the current dmpsMax
 * when both hashes are empty. Each cycle then calls JkSlaver.updateRtd.
 */
package jk.redis;

import java.util.Map;

import jk.JkSlaver;
import jk.slave.Rs485Server;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

public class Updator implements Runnable{
    public static final Logger redisLog = LoggerFactory.getLogger("redis");
    @Override
    public void run() {
        try {Thread.sleep(1*60*1000L);} catch (InterruptedException e1) {return;}
        while(true){
            // An interrupt during the five-second pause ends the loop; one during the initial wait
            // ends the thread before any polling.
            try {Thread.sleep(5*1000L);} catch (InterruptedException e) {break;}
            Jedis j=null;
            try {
                j = JkSlaver.jedisPool.getResource();
                Map<String,String> m = j.hgetAll("fzsd:default");
                String hkey = "fzsd:"+JkSlaver.site.code.toLowerCase();
                Map<String,String> m1 = j.hgetAll(hkey);
                // putAll lets site-specific fields override same-named default fields.
                m.putAll(m1);
                // Only true when both hashes are empty, so the current in-memory value is written
                // back as the site's starting setting.
                if(m.isEmpty()){
                    j.hset(hkey, "dmpsMax", Rs485Server.dmpsMax+"");
                }else{
                    if(m.containsKey("dmpsMax")){
                        // A non-numeric value throws NumberFormatException, which is logged below,
                        // and dmpsMax keeps its previous value.
                        int val = Integer.parseInt(m.get("dmpsMax"));
                        Rs485Server.dmpsMax=val;
                    }
                }
            } catch (Exception e) {
                redisLog.error("更新设定失败:",e);
            }finally{
                IOUtils.closeQuietly(j);
            }
            // Sits outside the try, so it still runs when the settings step failed.
            JkSlaver.updateRtd(JkSlaver.jedisPool);
        }
    }

}
