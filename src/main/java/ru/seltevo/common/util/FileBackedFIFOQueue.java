/*
 * Gives the parent file-backed queue first-in-first-out order. Serialized elements sit in one
 * region of the file, and each insert appends an object and records the file position just after
 * it, so each pointer marks the end of its element. On removal, every byte after the head element
 * is moved down over it, the file is shortened, and the later pointers shift down by the removed
 * length.
 */
package ru.seltevo.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import ru.seltevo.bgbilling.common.BGException;

public class FileBackedFIFOQueue<E> extends FileBackedLIFOQueue<E>
{
    private FileChannel channel;

    public FileBackedFIFOQueue( File file, int mem)
        throws BGException
    {
        super( file, mem);

        try {
            channel = this.file.getChannel();
        } catch( Exception ex) {
            throw new BGException( ex);
        }
    }

    private ByteBuffer byteBuffer = ByteBuffer.allocate( 128*1024);

    @Override
    protected E extract()
    {
        try
        {
            // Example: with initialPosition 100 and pointers 150, 300 and 420, bytes 150 to 420
            // are copied to 100 and the file is cut to 370. The head pointer is dropped, and the
            // remaining pointers become 250 and 370.
            long sourcePosition = filePointers.peekFirst().value;
            long size = filePointers.peekLast().value - sourcePosition;

            file.seek( initialPosition);

            if( byteBuffer.capacity() < size)
            {
                byteBuffer = ByteBuffer.allocate( (int)size);
            }
            byteBuffer.clear();

            channel.read( byteBuffer, sourcePosition);
            byteBuffer.flip();

            channel.position( initialPosition);
            channel.write( byteBuffer);

            // обрезаем файл до нового размера
            file.setLength( initialPosition + size);

            E retval = queue.pollFirst();
            // удаляем из индекса
            filePointers.pollFirst();

            // сдвигаем указатели оставшихся объектов
            for( FilePointer fp : filePointers) {
                fp.value -= (sourcePosition - initialPosition);
            }

            count--;
            notFull.signal();

            return retval;
        }
        catch( IOException ex)
        {
            throw new IllegalStateException( ex);
        }
    }

    @Override
    protected void insert( E e, boolean signal)
    {
        try
        {
            out.writeObject( e);
            // reset clears the stream's back-reference table, so each object's bytes stand alone
            // and stay readable after earlier objects are cut out of the file.
            out.reset();
            out.flush();

            filePointers.add( new FilePointer( file.getFilePointer()));
            queue.offer( e);

            count++;

            if( signal) {
                notEmpty.signal();
            }
        }
        catch( IOException ex)
        {
            throw new IllegalStateException( ex);
        }
    }

}
