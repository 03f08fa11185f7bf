/*
 * Runs one daemon thread that owns the serial port: each cycle it reads 22 Modbus registers from
 * every unit into the site arrays, then spends the rest of the cycle running queued real-time
 * commands. Other threads call awaitRtCmd, which queues a FutureTask and waits on it, so all port
 * I/O happens on the RS485 thread. The port opens lazily and is dropped after any failure that
 * escapes the per-unit IOException handling, so the next cycle reopens it.
 */
package jk.slave;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

import jk.sp.CommPortUtil;
import jk.utils.CRC16;
import jk.utils.HexUtil;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 485采集服务：独占串口的线程，按站点周期读取各机组数据，并在两次读取之间执行实时指令。
 */
public class Rs485Server implements Runnable
{
	private static final Logger log = LoggerFactory.getLogger(Rs485Server.class);

	/*大流量报警状态、测试开关*/
	public static volatile boolean dmps, dmpsTest;
	/*大流量报警阈值(ll10)，正常读数低于此值*/
	public static volatile int dmpsMax = 30000;

	/*每个机组读取的寄存器数：0-14为zl，15-21为sv*/
	static final int REGS = 22;

	private final SlaveSite site;
	private final String portName = System.getProperty("rs485.port", "COM1");
	/**
	 * Filled by caller threads and drained only by runCmds on the RS485 thread, which is also the
	 * only thread to touch port.
	 */
	private final BlockingQueue<FutureTask<String>> cmds = new LinkedBlockingQueue<>();
	private SerialPort port;

	public Rs485Server(SlaveSite site, File dataDir)
	{
		this.site = site;
	}

	public void start()
	{
		Thread t = new Thread(this, "RS485");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * 发送实时指令(附加CRC)到采集器，等待响应
	 * @param hex 不含CRC的十六进制指令
	 * @return 十六进制响应
	 */
	public String awaitRtCmd(String hex) throws Exception
	{
		// The CRC is appended in hex form before the whole string is decoded to bytes.
		final byte[] send = Hex.decodeHex((hex + CRC16.calCrc16(hex, true)).toCharArray());
		FutureTask<String> cmd = new FutureTask<>(() -> {
			byte[] recv = new byte[256];
			int len = CommPortUtil.sendAndRecv(openPort(), send, recv, 300);
			if (len == 0) throw new IOException("采集器无响应:" + hex);
			return HexUtil.hexEnc(recv, 0, len);
		});
		cmds.put(cmd);
		try
		{
			// A timeout throws TimeoutException and a failed exchange arrives as
			// ExecutionException; cancel(false) keeps a task still in the queue from running
			// later, while one already running finishes.
			return cmd.get(1500, TimeUnit.MILLISECONDS);
		}
		finally
		{
			cmd.cancel(false);
		}
	}

	SerialPort openPort() throws Exception
	{
		if (port == null)
		{
			port = (SerialPort) CommPortIdentifier.getPortIdentifier(portName).open("JkSlaver", 2000);
			port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			log.info("打开串口:" + portName);
		}
		return port;
	}

	/*执行排队的实时指令，最多等待wait毫秒*/
	void runCmds(long wait)
	{
		try
		{
			// Only the first poll waits up to wait ms; the rest drain the queue without blocking,
			// and wait 0 returns at once when the queue is empty.
			for (FutureTask<String> cmd = cmds.poll(wait, TimeUnit.MILLISECONDS); cmd != null; cmd = cmds.poll())
			{
				cmd.run();
			}
		}
		catch (InterruptedException ignore)
		{
		}
	}

	/**
	 * 读取机组n的22个寄存器(功能码03)到zl/sv
	 */
	void readUnit(int n) throws Exception
	{
		// The request is address n, function 03, start register 0, count 22, plus two CRC bytes;
		// the reply is address, function, byte count, 44 data bytes and CRC, i.e. 49 bytes.
		byte[] sBuf = { (byte) n, 0x03, 0, 0, 0, REGS, 0, 0 };
		byte[] rBuf = new byte[5 + REGS * 2];
		CRC16.pad_modbus_crc16(sBuf);
		int len = CommPortUtil.sendAndRecv(openPort(), sBuf, rBuf, 500);
		if (len != rBuf.length)
		{
			throw new IOException(String.format("Err:机组%d:不足%d字节:%s", n, rBuf.length, HexUtil.hexEnc(rBuf, 0, len)));
		}
		else if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1])
		{
			throw new IOException(String.format("Err:机组%d:地址或功能码不符:%s", n, HexUtil.hexEnc(rBuf)));
		}
		for (int i = 0; i < REGS; i++)
		{
			// Each big-endian pair is cast to short, so the value is signed: bytes FF FE give -2.
			int v = (short) ((rBuf[3 + i * 2] & 0xff) << 8 | (rBuf[4 + i * 2] & 0xff));
			// Unit n fills row n-1.
			if (i < 15) site.zl[n - 1][i] = v;
			else site.sv[n - 1][i - 15] = v;
		}
		site.zlTime[n - 1] = System.currentTimeMillis();
	}

	@Override
	public void run()
	{
		for (; ; )
		{
			// The deadline is fixed before reading, so the time spent reading units shortens the
			// command window that follows.
			long end = System.currentTimeMillis() + site.cycle;
			try
			{
				for (int n = 1; n <= site.areaCount; n++)
				{
					// Pending commands run before each unit, so they wait at most one unit read.
					runCmds(0);
					try
					{
						readUnit(n);
					}
					catch (IOException e)
					{
						log.warn(e.getMessage());
					}
				}
			}
			catch (Exception e)
			{
				log.error("485串口异常:" + portName + "," + e);
				// Clearing port makes the next openPort reopen the device.
				if (port != null) port.close();
				port = null;
			}
			// Uses the last stored value of unit 1 register 14, even when this cycle's reads
			// failed; dmpsTest forces the alarm on.
			dmps = dmpsTest || site.zl[0][14] > dmpsMax;
			// now is re-read on each pass because runCmds may return before the deadline once it
			// has run a command.
			for (long now; (now = System.currentTimeMillis()) < end; )
			{
				runCmds(end - now);
			}
		}
	}
}
