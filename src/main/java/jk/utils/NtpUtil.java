/*
 * Measures the local clock's offset from NTP by trying each name in ntpServers in turn with one
 * reused UDP client. It stops at the first server that yields an offset and moves that server to
 * the front of the list for the next call. When every server fails or gives no offset, the result
 * is null.
 */
package jk.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpUtil {
	private static final Logger log = LoggerFactory.getLogger(NtpUtil.class);
	
	public static List<String> ntpServers=new ArrayList<String>(Arrays.asList("fartein.ifi.uio.no","time.service.uit.no","time.windows.com"));
	
	/**
	 * 获取与NTP服务器的时间差异
	 * 
	 * @return NULL(获取错误) 或时间差异
	 */
	public static Long checkClockOffsetByNTP() {
		String ntpServer=null;
		NTPUDPClient client = new NTPUDPClient();
		// We want to timeout if a response takes longer than 4 seconds
		client.setDefaultTimeout(4000);
		Long offset=null;
		for(int i=0;i<ntpServers.size();i++){
			ntpServer=ntpServers.get(i).trim();
			try {
				// Binds local UDP port 123 on every attempt; the finally block closes the client,
				// so each try reopens it.
				client.open(123);
				InetAddress hostAddr = InetAddress.getByName(ntpServer);
				TimeInfo info = client.getTime(hostAddr);
				info.computeDetails(); // compute offset/delay if not already done
				if(info.getOffset()==null){
					continue;
				}
				offset=info.getOffset();
				log.info(String.format("Offset:%d, Stratum:%d, %s",offset,info.getMessage().getStratum(),hostAddr));
				// 将成功的服务器移到列表首位
				if(i!=0){
					ntpServers.remove(ntpServer);
					ntpServers.add(0, ntpServer);
				}
				break;
			} catch (Exception e) {
				log.error(ntpServer+","+e.getMessage());
			} finally {
				client.close();
			}
		}
		return offset;
	}
	
	public static void main(String[] args) {
		// The result is null when no server answered, and toString then throws.
		log.debug(NtpUtil.checkClockOffsetByNTP().toString());
	}
}
