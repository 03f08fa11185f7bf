/*
 * Reads and writes a data file whose first HDR_SIZE bytes hold a header (btime, period, meta
 * count, meta values, desc in modified UTF-8), followed by fixed-size records. writeHeader and
 * readHeader must keep the same field order, since readHeader trusts the stored count for the meta
 * length. encodeRecord packs one record, and write places bytes at an absolute file offset, such
 * as one from Hdr.calRecordAddr.
 */
package jk.flr;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * 定长文件头(HDR_SIZE字节)的数据文件读写：btime, period, meta个数, meta, desc(UTF)，其后为定长记录。
 */
public class H40
{
	public static final int HDR_SIZE = 1024;

	public static void writeHeader(File f, Hdr hdr) throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.writeLong(hdr.btime);
			raf.writeLong(hdr.period);
			raf.writeInt(hdr.meta.length);
			for (int m : hdr.meta)
			{
				raf.writeInt(m);
			}
			raf.writeUTF(hdr.desc);
			// Pads the file so the first record at HDR_SIZE lies past the header, and never
			// truncates existing records; 3 meta items plus a 10-byte ASCII desc take
			// 8+8+4+12+2+10 = 44 bytes.
			raf.setLength(Math.max(raf.length(), HDR_SIZE));
		}
	}

	public static Hdr readHeader(File f) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
		{
			long btime = in.readLong();
			long period = in.readLong();
			int[] meta = new int[in.readInt()];
			for (int i = 0; i < meta.length; i++)
			{
				meta[i] = in.readInt();
			}
			// The constructor only takes meta and desc, so the two times are assigned afterwards.
			Hdr hdr = new Hdr(meta, in.readUTF());
			hdr.btime = btime;
			hdr.period = period;
			return hdr;
		}
	}

	/**
	 * 记录编码：每个值4字节(big-endian)，按meta项定长
	 */
	public static byte[] encodeRecord(Hdr hdr, int[] record)
	{
		ByteBuffer buf = ByteBuffer.allocate(hdr.recordSize());
		// Extra values beyond meta are dropped, and a short record leaves zero bytes: meta length
		// 3 with record {5,6} gives 12 bytes whose last 4 are zero.
		for (int i = 0; i < record.length && i < hdr.meta.length; i++)
		{
			buf.putInt(record[i]);
		}
		return buf.array();
	}

	public static void write(File f, long addr, byte[] buf) throws IOException
	{
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
		{
			raf.seek(addr);
			raf.write(buf);
		}
	}
}
