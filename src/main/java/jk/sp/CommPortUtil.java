/*
 * Performs one serial request/response exchange by polling the input stream for available bytes
 * instead of blocking on reads.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

/**
 * 串口收发工具
 */
public class CommPortUtil {
	/**
	 * 清除残留输入，发送请求，接收响应直到缓冲区满或超时
	 *
	 * @param serialPort 串口
	 * @param send 请求
	 * @param recv 响应缓冲区
	 * @param timeoutMs 超时毫秒数
	 * @return 接收的字节数
	 */
	public static int sendAndRecv(SerialPort serialPort, byte[] send, byte[] recv, int timeoutMs) throws IOException {
		InputStream is = serialPort.getInputStream();
		OutputStream os = serialPort.getOutputStream();
		//读掉残留数据(pty不支持skip)
		while (is.available() > 0) {
			// Discards stale bytes into recv, which is overwritten later, so a late reply to an
			// earlier request is not read as this one's response.
			is.read(recv, 0, Math.min(is.available(), recv.length));
		}
		os.write(send);
		os.flush();
		int len = 0;
		long end = System.currentTimeMillis() + timeoutMs;
		// Stops when recv is full or the deadline passes, so it returns 0 on silence and fewer
		// bytes than recv.length on a short reply.
		while (len < recv.length && System.currentTimeMillis() < end) {
			int n = is.available();
			if (n > 0) {
				len += is.read(recv, len, Math.min(n, recv.length - len));
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and returns what has been read so far.
					break;
				}
			}
		}
		return len;
	}
}
