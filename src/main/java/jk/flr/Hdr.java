/*
 * Maps a timestamp to a fixed-length record slot: calRecordId turns time into an index, and
 * calRecordAddr turns that index into a file offset.
 */
package jk.flr;

import java.util.Arrays;

/**
 * 数据文件头：起始时间、记录周期、各数据项系数(meta)与描述。
 * 记录按周期定长存放，每个meta项4字节。
 */
public class Hdr
{
	public long btime;            //首条记录时间
	public long period = 6000;    //记录周期 msec
	public final int[] meta;
	public final String desc;

	public Hdr(int[] meta, String desc)
	{
		this.meta = meta;
		this.desc = desc;
	}

	public boolean match(Hdr o)
	{
		// Only meta is compared; btime, period and desc may differ.
		return Arrays.equals(meta, o.meta);
	}

	@Override
	public String toString()
	{
		return String.format("%s[btime=%tF %<tT, period=%d, meta=%s]", desc, btime, period, Arrays.toString(meta));
	}

	public int recordSize()
	{
		return 4 * meta.length;
	}

	public static int calRecordId(long time, Hdr hdr)
	{
		// btime 0, period 6000, time 13000 gives id 2.
		return (int) ((time - hdr.btime) / hdr.period);
	}

	public static long calRecordAddr(int id, Hdr hdr)
	{
		// id 2 with 3 meta items gives 1024 + 2*12 = 1048.
		return H40.HDR_SIZE + (long) id * hdr.recordSize();
	}
}
