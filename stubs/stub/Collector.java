/*
 * Stand-in for the collector device on the RS485 bus: a Modbus RTU slave on a serial device file
 * (here one end of a socat pty pair). It answers reads (functions 03 and 04) of any unit address from
 * its register table and writes (06) into it. Registers start at 0; arguments unit.register=value preset them.
 * Usage: Collector <device> [unit.register=value ...]
 */
package stub;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jk.utils.CRC16;
import jk.utils.HexUtil;

public class Collector {
	final Map<Integer, Integer> regs = new ConcurrentHashMap<>();

	/** The answer to one request frame (CRC checked), or null for a function it does not serve. */
	byte[] answer(byte[] f) {
		int unit = f[0] & 0xff, fn = f[1];
		int reg = (f[2] & 0xff) << 8 | f[3] & 0xff, val = (f[4] & 0xff) << 8 | f[5] & 0xff;
		if (fn == 6) {
			regs.put(unit << 16 | reg, val);
			return f.clone();
		} else if (fn != 3 && fn != 4) {
			return null;
		}
		byte[] res = new byte[5 + val * 2];
		res[0] = f[0];
		res[1] = f[1];
		res[2] = (byte) (val * 2);
		for (int i = 0; i < val; i++) {
			int v = regs.getOrDefault(unit << 16 | reg + i, 0);
			res[3 + i * 2] = (byte) (v >> 8);
			res[4 + i * 2] = (byte) v;
		}
		CRC16.pad_modbus_crc16(res);
		return res;
	}

	public static void main(String[] args) throws Exception {
		Collector c = new Collector();
		for (int i = 1; i < args.length; i++) {
			String[] p = args[i].split("[.=]");
			c.regs.put(Integer.parseInt(p[0]) << 16 | Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		}
		try (FileInputStream in = new FileInputStream(args[0]); FileOutputStream out = new FileOutputStream(args[0])) {
			byte[] f = new byte[8];
			int n = 0;
			for (int b; (b = in.read()) >= 0; ) {
				if (n == f.length) { //no frame yet: slide by one byte
					System.arraycopy(f, 1, f, 0, --n);
				}
				f[n++] = (byte) b;
				if (n == f.length && CRC16.modbus_crc16_rtu(f) == 0) {
					n = 0;
					byte[] res = c.answer(f);
					System.out.println(HexUtil.hexEnc(f) + " -> " + (res == null ? "-" : HexUtil.hexEnc(res)));
					if (res != null) {
						out.write(res);
						out.flush();
					}
				}
			}
		}
	}
}
