/*
 * Stand-in for javax.comm.SerialPort: reads and writes the serial device file.
 * Line settings are taken and not applied (socat's pty pair has none).
 */
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final FileInputStream in;
	private final FileOutputStream out;

	SerialPort(File dev) throws IOException {
		in = new FileInputStream(dev);
		out = new FileOutputStream(dev);
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close() {
		try {
			in.close();
			out.close();
		} catch (IOException ignore) {
		}
	}
}
