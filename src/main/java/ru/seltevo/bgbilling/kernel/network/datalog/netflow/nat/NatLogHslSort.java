/*
 * Encodes NatLogHsl events as fixed 26-byte binary records so that FileSort can write runs to
 * files and read them back. writeFile packs a list into a 131066-byte buffer and writes it out
 * each time the buffer fills. readFile returns a FileIterator that decodes records one at a time
 * in the same field order.
 */
package ru.seltevo.bgbilling.kernel.network.datalog.netflow.nat;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.common.ByteBufferUtils;
import ru.seltevo.common.util.FileSort;

public class NatLogHslSort
    extends FileSort<NatLogHsl>
{
    class FileIterator
        implements Iterator<NatLogHsl>, Closeable
    {
        private NatLogHsl v = null;

        private final ByteBuffer bb;
        private final RandomAccessFile raf;
        private final FileChannel channel;

        FileIterator(File file)
            throws FileNotFoundException
        {
            // 131066 is exactly 5041 records of 26 bytes, so a full buffer never splits a record.
            bb = ByteBuffer.allocate(131066);
            raf = new RandomAccessFile(file, "r");
            channel = raf.getChannel();

            // A limit of 0 makes the buffer look empty, so the first hasNext triggers a channel
            // read.
            bb.limit(0);
        }

        @Override
        public boolean hasNext()
        {
            // A decoded record is held until next() takes it, so repeated hasNext calls do not
            // advance the file.
            if ( v != null )
            {
                return true;
            }

            try
            {
                while ( !bb.hasRemaining() )
                {
                    bb.clear();
                    if ( ( channel.read(bb) ) == -1 )
                    {
                        return false;
                    }

                    bb.flip();
                }

                // Field order and widths must match writeFile: 8 bytes millis, 4+2 internal
                // address and port, 4+2 external address and port, 4 VRF, 1 protocol, 1 flag.
                long millis = bb.getLong();

                byte[] intAddress = new byte[4];
                bb.get(intAddress);
                int intPort = ByteBufferUtils.getUnsignedShort(bb);

                byte[] extAddress = new byte[4];
                bb.get(extAddress);
                int extPort = ByteBufferUtils.getUnsignedShort(bb);

                int vrfId = bb.getInt();
                byte protocol = bb.get();

                // 1 is decoded as add; writeFile writes 2 for a delete.
                boolean add = bb.get() == 1;

                v = new NatLogHsl(intAddress, intPort, extAddress, extPort, vrfId, protocol, millis, add);

                return true;
            }
            catch ( IOException ex )
            {
                // Wrapped because Iterator.hasNext cannot throw a checked exception.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public NatLogHsl next()
        {
            // Returns null if hasNext was not called first, since only hasNext decodes a record.
            NatLogHsl result = v;
            v = null;
            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close()
            throws IOException
        {
            if ( channel.isOpen() )
            {
                channel.force(true);
            }

            raf.close();
        }
    }

    public NatLogHslSort(Comparator<NatLogHsl> comparator, int bufferSize)
    {
        super(comparator, bufferSize);
    }


    @Override
    protected void writeFile(File file, List<NatLogHsl> olog)
        throws FileNotFoundException, IOException
    {
        final RandomAccessFile raf = new RandomAccessFile(file, "rw");
        final FileChannel channel = raf.getChannel();
        final ByteBuffer bb = ByteBuffer.allocate(131066);

        for ( int i = 0, size = olog.size(); i < size; i++ )
        {
            NatLogHsl log = olog.get(i);

            bb.putLong(log.millis);

            // Records stay 26 bytes only when both addresses are 4 bytes long, which the reader's
            // fixed-width reads rely on.
            bb.put(log.intAddress);
            ByteBufferUtils.putUnsignedShort(bb, log.intPort);

            bb.put(log.extAddress);
            ByteBufferUtils.putUnsignedShort(bb, log.extPort);

            bb.putInt(log.vrfId);
            bb.put(log.protocol);

            bb.put(log.add ? (byte) 1 : (byte) 2);

            // Because capacity is a multiple of 26, no remaining space here means the buffer holds
            // exactly 5041 whole records.
            if ( !bb.hasRemaining() )
            {
                bb.flip();
                channel.write(bb);
                bb.clear();
            }
        }

        // Writes whatever partial buffer is left after the loop; an empty buffer writes nothing.
        bb.flip();
        channel.write(bb);

        if ( channel.isOpen() )
        {
            channel.force(true);
        }

        channel.close();
        raf.close();
    }


    @Override
    protected Iterator<NatLogHsl> readFile(File file)
        throws IOException
    {
        return new FileIterator(file);
    }
}
