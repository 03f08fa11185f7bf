/*
 * Writes a header to a temporary .flr file with H40, reads it back and checks that Hdr.match
 * follows the meta layout. It then places two records by Hdr.calRecordId and calRecordAddr and
 * reads the raw big-endian ints to find their slots, each 4 bytes per meta entry after HDR_SIZE.
 */
package jk.flr;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import jk.TestEnv;
import jk.slave.SlaveSite;

import org.junit.Test;

public class H40Test {
	@Test
	public void savesRecordsAtTheirSlotsBehindAMatchingHeader() throws Exception {
		File f = new File(TestEnv.tempDir(), "SLXQ-01-202612.flr");
		int[] meta = new SlaveSite().meta;
		Hdr hdr = new Hdr(meta, "SLXQ:示例小区");
		hdr.btime = 1000000;
		H40.writeHeader(f, hdr);
		Hdr back = H40.readHeader(f);
		assertEquals(hdr.toString(), back.toString());
		assertTrue(back.match(new Hdr(meta, "")));
		int[] other = meta.clone();
		other[0] = 1;
		assertFalse(back.match(new Hdr(other, "")));

		//the first record at slot 0, one three periods later at slot 3
		long[] times = { 1000000, 1000000 + 3 * 6000 + 10 };
		for (int i = 0; i < times.length; i++) {
			int[] record = new int[22];
			record[0] = i + 1;
			record[21] = -i;
			int id = Hdr.calRecordId(times[i], back);
			H40.write(f, Hdr.calRecordAddr(id, back), H40.encodeRecord(back, record));
		}
		int size = 4 * meta.length;
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			// Slots 1 and 2 lie unwritten between the two records, so the file spans four slots.
			assertEquals(H40.HDR_SIZE + 4 * size, raf.length());
			raf.seek(H40.HDR_SIZE);
			assertEquals(1, raf.readInt());
			raf.seek(H40.HDR_SIZE + 3 * size);
			assertEquals(2, raf.readInt());
			raf.seek(H40.HDR_SIZE + 3 * size + 21 * 4);
			assertEquals(-1, raf.readInt());
		}
	}
}
