/*
 * Reads instantaneous flow from two kinds of RS-485 sensors over Modbus RTU. Each reader builds an
 * 8-byte request and fills its CRC with CRC16.pad_modbus_crc16. It then exchanges the request
 * through CommPortUtil.sendAndRecv, passing 200, and accepts only a 9-byte reply whose address and
 * function code echo the request. Finally it converts the four data bytes into an integer flow
 * value.
 */
package jk.utils;

import java.io.IOException;

import javax.comm.SerialPort;

import jk.sp.CommPortUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class LljUtil {
    private static final Logger log = Logger.getLogger(LljUtil.class);

    /**
     * 采用modbus方式读取磁力流量计瞬时流量
     *
     * @param serialPort
     * @param addr
     * @return
     * @throws Exception
     */
    public static int tx485_read_SsLl_MBmag(SerialPort serialPort, byte addr) throws Exception {
        /*读请求：地址（1）|04功能码（1）|寄存器起始地址（2）|寄存器数量（2）|校验（2）
        读响应：地址（1）|04功能码（1）|字节数（1）|数据1（2）|数据2（2）|校验（2）
        ${addr} 04 0010 0002 7009
        响应：${addr} 04 04 42c970a3 a739*/
        byte[] sBuf = {addr, 0x04, 0x10, 0x10, 0, 0x02, 0, 0};//请求
        // Nine bytes: address, function code, byte count, four data bytes and two CRC bytes.
        byte[] rBuf = new byte[9];//响应
        // Must run before sending, because it overwrites the two trailing zero bytes of sBuf with
        // the CRC.
        CRC16.pad_modbus_crc16(sBuf);//设置CRC

        int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, 200);

        // A short reply fails before any content check, and the header comparison covers only
        // bytes 0 and 1.
        if (len != rBuf.length) {
            String req = Hex.encodeHexString(sBuf);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("Err:ReadLl:不足%d字节！", rBuf.length, req, res));
        } else if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
            String req = Hex.encodeHexString(sBuf);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("Err:ReadLl:地址或功能码不符！", req, res));
        }
        // Bytes 3 to 6 hold a big-endian IEEE-754 float that is scaled by ten and rounded, e.g. 42
        // c9 70 a3 is about 100.72, which becomes 1007.
        double ll = CRC16.ieee754_32(rBuf[3] & 0xff, rBuf[4] & 0xff, rBuf[5] & 0xff, rBuf[6] & 0xff);
        int ll2 = (int) Math.round(ll * 10);
        if (log.isDebugEnabled()) {
            log.debug(String.format("SsLl=%s", ll2));
        }
        return ll2;
    }

    /**
     * 采用modbus方式读取P2传感器瞬时流量
     *
     * @param serialPort
     * @param addr
     * @return
     * @throws Exception
     */
    public static int tx485_read_SsLl_P2(SerialPort serialPort, byte addr) throws Exception {
        /*读请求：地址（1）|03功能码（1）|寄存器起始地址（2）|寄存器数量（2）|校验（2）
		读响应：地址（1）|03功能码（1）|字节数（1）|数据1（2）|数据2（2）|校验（2）
		01 03 0000 0002 C40B
		响应：01 03 04 00003A31 E4BF*/
        byte[] sBuf = {addr, 0x03, 0, 0, 0, 0x02, 0, 0};//请求
        // Request: function 03, start register 0, two registers, with the CRC filled in below.
        byte[] rBuf = new byte[9];//响应
        CRC16.pad_modbus_crc16(sBuf);//设置CRC

        int len = CommPortUtil.sendAndRecv(serialPort, sBuf, rBuf, 200);

        if (len != rBuf.length) {
            String req = Hex.encodeHexString(sBuf);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("Err:ReadLl:不足%d字节！", rBuf.length, req, res));
        } else if (rBuf[0] != sBuf[0] || rBuf[1] != sBuf[1]) {
            String req = Hex.encodeHexString(sBuf);
            String res = Hex.encodeHexString(rBuf);
            throw new IOException(String.format("Err:ReadLl:地址或功能码不符！", req, res));
        }
        // Bytes 3 to 6 form a big-endian 32-bit integer that is divided by 100 and rounded, e.g.
        // 00 00 3A 31 is 14897, giving 148.97 and then 149.
        int ll = 0;
        for (int i = 0; i <= 3; i++) {
            int b = rBuf[3 + i] & 0xff;
            ll = ll << 8;
            ll += b;
        }
        int ll2 = (int) Math.round(ll / 100d);
        if (log.isDebugEnabled()) {
            log.debug(String.format("SsLl=%s", ll2));
        }
        return ll2;
    }

    public static void main(String[] args) {
        // Prints the CRC-filled request frames for addresses 1 to 10 for both sensor kinds.
        for (byte i = 1; i <= 10; i++) {
            byte[] sBuf = {i, 0x03, 0, 0, 0, 0x02, 0, 0};//请求
            CRC16.pad_modbus_crc16(sBuf);
            String s = Hex.encodeHexString(sBuf);
            System.out.printf("P2 %s: %s\n",i,s);
        }
        for (byte i = 1; i <= 10; i++) {
            byte[] sBuf = {i, 0x04, 0x10, 0x10, 0, 0x02, 0, 0};//请求
            CRC16.pad_modbus_crc16(sBuf);
            String s = Hex.encodeHexString(sBuf);
            System.out.printf("MBmag %s: %s\n",i,s);
        }

    }
}
