/*
 * Forwards pattern-subscribed Redis messages on this station's fzkz channel as hex commands to the
 * RS485 thread, and logs the response or the failure.
 */
package jk.redis;

import jk.JkSlaver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

/**
 * 监听fzkz:{scd}频道的指令，作为实时指令发给采集器。
 */
public class FzRedisSubscriberListener extends JedisPubSub {
    public static final Logger redisLog = LoggerFactory.getLogger("redis");

    @Override
    public void onPMessage(String pattern, String channel, String message) {
        // A pattern can match other stations' channels, so only the one built from JkSlaver.scd is
        // handled.
        if (!channel.equals("fzkz:" + JkSlaver.scd)) return;
        try {
            String res = JkSlaver.rs485Server.awaitRtCmd(message);
            redisLog.info(channel + ":" + message + "-->" + res);
        } catch (Exception e) {
            redisLog.error(channel + ":" + message + ":指令失败:", e);
        }
    }
}
