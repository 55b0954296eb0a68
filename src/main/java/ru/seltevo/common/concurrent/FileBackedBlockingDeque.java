/*
 * Keeps a bounded blocking deque's elements in memory and mirrors them in a file as consecutive
 * serialized records, so elements left in the file are reloaded when a new instance opens it.
 * filePointers and endFilePointers hold each record's start and end offsets in queue order, and
 * they change together with queue and count. Appends write at the file's end. Front insertions and
 * removals read the other records into byteBuffer, rewrite them shifted, and adjust every pointer.
 * The file length is kept equal to the last record's end, which appends rely on.
 */
package ru.seltevo.common.concurrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.util.AbstractBlockingDeque;

public class FileBackedBlockingDeque<E> extends AbstractBlockingDeque<E> {
    private static final Logger logger = Logger.getLogger(FileBackedBlockingDeque.class);
    private final RandomAccessFile file;
    private FileChannel channel;
    private final ObjectOutputStream out;
    private final long initialPosition;

    private final ArrayDeque<E> queue;

    class FilePointer {
        /**
         * Mutable, so a shift after a front insert or removal updates offsets in place.
         */
        public long value;

        public FilePointer(long value) {
            this.value = value;
        }
    }

    protected final ArrayDeque<FilePointer> filePointers;
    protected final ArrayDeque<FilePointer> endFilePointers;

    public FileBackedBlockingDeque(File file, int capacity) throws BGException {
        super(capacity);

        queue = new ArrayDeque<>();
        count = 0;
        filePointers = new ArrayDeque<>();
        endFilePointers = new ArrayDeque<>();

        try {
            file.getParentFile().mkdirs();

            List<E> oldList = Collections.emptyList();
            try {
                // Old records must be read before the file is deleted below; if reading fails, the
                // error is logged and those elements are lost.
                oldList = extractFromFile(file);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

            file.delete();
            file.createNewFile();
            // In "rwd" mode, every content update is written synchronously to the storage device.
            this.file = new RandomAccessFile(file, "rwd");
            out = new ObjectOutputStream(new FileOutputStream(this.file.getFD()));
            // Flushing writes the stream header, so initialPosition is where the first record
            // starts.
            out.flush();
            initialPosition = this.file.getFilePointer();


            for (E e : oldList) {
                // Restored elements bypass the capacity check and are added without signalling,
                // since construction holds no lock.
                insertLast(e, false);
            }

            channel = this.file.getChannel();
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Reading stops at a null object, at the first IOException, such as end of file, or at a record
     * whose class cannot be loaded, so a truncated last record is dropped.
     */
    private List<E> extractFromFile(File file) throws ClassNotFoundException, IOException {
        List<E> result = new ArrayList<>();

        if( !file.exists() ) {
            return result;
        }

        RandomAccessFile raFile = new RandomAccessFile(file, "r");
        try {
            // An empty file fails here while the stream header is read; the error is logged and
            // the empty list is returned.
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(raFile.getFD()));
            try {
                Object o;
                while ((o = in.readObject()) != null) {
                    result.add((E) o);
                }
            } catch (IOException | ClassNotFoundException e) { }

        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }

        raFile.close();
        return result;
    }

    @Override
    public Iterator<E> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<E> descendingIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeLastOccurrence(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected E first() {
        return queue.peekFirst();
    }

    /**
     * Grows to the size of the data to move when that exceeds 128 KiB, and never shrinks.
     */
    private ByteBuffer byteBuffer = ByteBuffer.allocate(128 * 1024);

    @Override
    protected boolean linkFirst(E e, boolean signal) {
        if (this.count >= capacity) {
            return false;
        }
        try {
            long position;
            long length;
            // Example: with initialPosition 4 and records [4,16) and [16,32), position is 4 and
            // length is 28.
            if(this.count==0) {
                position = initialPosition;
                length = 0;
            } else {
                position = filePointers.peekFirst().value;
                length = endFilePointers.peekLast().value - position;
            }

            file.seek(initialPosition);
            if(byteBuffer.capacity()<length) {
                byteBuffer = ByteBuffer.allocate((int) length);
            }
            byteBuffer.clear();
            // Reads from position to the end of the file, which is the end of the last record.
            channel.read(byteBuffer, position);
            byteBuffer.flip();
            channel.position(initialPosition);

            // The stream writes through the same descriptor, positioned at initialPosition, over
            // data already copied into the buffer.
            out.writeObject(e);
            out.reset();
            out.flush();

            position = file.getFilePointer();
            length = position - initialPosition;

            // Writing continues from the new record's end: a 10-byte record at 4 puts the old 28
            // bytes at 14..42, and every old pointer shifts by 10.
            channel.write(byteBuffer);

            for (FilePointer filePointer : filePointers) {
                filePointer.value += length;
            }
            for (FilePointer filePointer : endFilePointers) {
                filePointer.value += length;
            }

            filePointers.addFirst(new FilePointer(initialPosition));
            endFilePointers.addFirst(new FilePointer(position));
            queue.addFirst(e);
            this.count++;

            if (signal)
                notEmpty.signal();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return true;
    }

    @Override
    protected boolean linkLast(E e, boolean signal) {
        if (count >= capacity) return false;

        insertLast(e, signal);
        return true;
    }

    private void insertLast(E e, boolean signal) {
        try {
            // This works as a start offset because the descriptor position is kept at the end of
            // the last record.
            filePointers.add(new FilePointer(file.getFilePointer()));
            out.writeObject(e);
            // reset drops back-references to earlier objects, so each record reads on its own
            // after records move; taking the end offset after flush keeps the reset mark inside
            // the record.
            out.reset();
            out.flush();
            endFilePointers.add(new FilePointer(file.getFilePointer()));
            queue.offer(e);
            count++;

            if (signal)
                notEmpty.signal();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected E unlinkFirst() {
        if (this.count == 0) return null;

        try {
            // Example: with records [4,16), [16,32) and [32,48), position is 16 and length is 32;
            // those bytes move to 4..36, the file is cut to 36, and the remaining pointers drop by
            // 12.
            long position = endFilePointers.peekFirst().value;
            long length = endFilePointers.peekLast().value - position;
            file.seek(initialPosition);
            if(byteBuffer.capacity()<length) {
                byteBuffer = ByteBuffer.allocate((int) length);
            }
            byteBuffer.clear();
            channel.read(byteBuffer, position);
            byteBuffer.flip();
            channel.position(initialPosition);
            channel.write(byteBuffer);
            file.setLength(length+initialPosition);

            E e = queue.pollFirst();
            filePointers.pollFirst();
            endFilePointers.pollFirst();
            for (FilePointer filePointer : filePointers) {
                filePointer.value -= position-initialPosition;
            }
            for (FilePointer filePointer : endFilePointers) {
                filePointer.value -= position-initialPosition;
            }

            this.count--;
            // Condition.signal requires the lock, so callers must hold it.
            notFull.signal();
            return e;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

    }

    @Override
    protected E unlinkLast() {
        try {
            // Truncating at the last record's start also leaves the descriptor there, ready for
            // the next append.
            long position = filePointers.removeLast().value;
            endFilePointers.removeLast();
            file.seek(position);
            file.setLength(position);
            E e = queue.pollLast();
            this.count--;
            notFull.signal();
            return e;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

    }

    @Override
    public E peekFirst() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.peekFirst();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peekLast() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return queue.peekLast();
        } finally {
            lock.unlock();
        }
    }

    public static void main(String[] args) throws BGException {
        BlockingDeque<Integer> deque = new FileBackedBlockingDeque<Integer>(new File("data/back/inetServDatabase.queue"), 100);
        // push adds at the front and poll takes from the front, so this prints 3, 2 and 1, then
        // null once the deque is empty.
        deque.push(1);
        deque.push(2);
        deque.push(3);
        System.out.println(deque.poll());
        System.out.println(deque.poll());
        System.out.println(deque.poll());
        System.out.println(deque.poll());
    }
}
