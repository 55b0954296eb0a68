/*
 * Opens an old-format flow log for reading through a single OldDataLogReader, using a direct
 * buffer sized to a whole number of 20-byte records.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.v1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.base.server.datalog.ReadableDataLog;

/**
 * Чтение flowLog.
 */
public class OldDataLog extends DataLog<OldDataLog> implements ReadableDataLog<OldDataLogReader> {

	/**
	 * Counts newReader calls, including calls that are refused.
	 */
	private AtomicInteger readerCount = new AtomicInteger();

	protected Calendar hour;

	public OldDataLog(File file, RandomAccessFile raf, FileChannel channel, Calendar hour) {
		super(file, raf, channel);

		this.hour = hour;
	}

	@Override
	protected void asReaderImpl() throws IOException {
		final int RECORDSIZE = 20;
		readBufferSize = 512 * 1024; // 512K
		// Rounds down to whole records: 524288 % 20 is 8, so the buffer is 524280 bytes, exactly
		// 26214 records.
		readBufferSize -= (readBufferSize % RECORDSIZE);
		readableByteChannel = channel;
	}

	@SuppressWarnings("unchecked")
	@Override
	public OldDataLogReader newReader(Map<String, Object> params) {
		// Throws IllegalStateException until the log is initialised.
		if (!inited)
			throw new IllegalStateException();

		// Можно открыть только одну копию!!!
		if (readerCount.incrementAndGet() > 1) {
			// Only the first call gets a reader; every later call returns null.
			return null;
		}

		ByteBuffer buffer = ByteBuffer.allocateDirect(readBufferSize);

		return initReader(new OldDataLogReader(this, buffer));
	}
}
