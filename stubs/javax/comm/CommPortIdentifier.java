/*
 * Stand-in for the javax.comm serial API (no registry serves it): only the members JkSlaver calls.
 * A port name is the path of a serial device file (/dev/ttyUSB0 on a site, one end of a socat pty pair here).
 */
package javax.comm;

import java.io.File;

public class CommPortIdentifier {
	private final File dev;

	private CommPortIdentifier(File dev) {
		this.dev = dev;
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		File dev = new File(portName);
		if (!dev.exists()) throw new NoSuchPortException(portName);
		return new CommPortIdentifier(dev);
	}

	public CommPort open(String appname, int timeout) throws PortInUseException {
		try {
			return new SerialPort(dev);
		} catch (java.io.IOException e) {
			throw new PortInUseException(dev + ": " + e.getMessage());
		}
	}
}
