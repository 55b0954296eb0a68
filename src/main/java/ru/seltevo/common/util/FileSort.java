/*
 * Sorts more elements than fit in memory with an external merge sort. Elements collect in an
 * in-memory list; when it is full, the list is sorted and serialized to a temporary chunk file.
 * iterator() sorts what remains in the list and, if any chunks exist, merges one reader per chunk
 * plus that list by repeatedly taking the smallest current head. Each iterator() call opens fresh
 * readers, so the data can be iterated more than once. clear() or recycle() deletes the chunk
 * files.
 */
package ru.seltevo.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.Recyclable;

/**
 * Сортировка большого кол-ва объектов с промежуточной записью во временные файлы.
 */
public class FileSort<V> implements Recyclable, Iterable<V>
{
    private final int bufferSize;
    private final Comparator<V> comparator;
    /**
     * Holds at most bufferSize elements, because add spills a full list before appending to it.
     */
    private List<V> currentList;

    /**
     * Lets repeated iterator() calls skip re-sorting; add and addAll reset it.
     */
    private boolean currentListSorted;

    /**
     * Orders merge sources by their current head element; only sources that still have a head are
     * compared.
     */
    static class Comp<V> implements Comparator<SubIter<V>>
    {
        private final Comparator<V> comparator;

        Comp( Comparator<V> comparator)
        {
            this.comparator = comparator;
        }

        @Override
        public int compare( SubIter<V> o1, SubIter<V> o2)
        {
            return comparator.compare( o1.current, o2.current);
        }
    }

    class ChunkFile
    {
        final File file;

        private ChunkFile( List<V> list)
            throws IOException
        {
            // The instanceNumber in the prefix shows which FileSort owns each temporary file, and
            // createTempFile gives every chunk a distinct name.
            file = File.createTempFile( "sort" + instanceNumber + "_", null);
            writeFile( file, list);
        }
    }

    private final List<ChunkFile> chunkFileList = new ArrayList<ChunkFile>();

    private static final AtomicLong counter = new AtomicLong();

    /** Метка для временных файлов. */
    private final long instanceNumber;

    /**
     *
     * @param comparator компаратор для сравнения элементов.
     * @param bufferSize кол-во элементов массива, при переполнении которого происходит запись во временный файл.
     */
    public FileSort( Comparator<V> comparator, int bufferSize)
    {
        // Sizes below 10000 are raised to 10000, so every chunk holds at least 10000 elements.
        bufferSize = Math.max( bufferSize, 10000);

        this.comparator = comparator;
        this.bufferSize = bufferSize;

        instanceNumber = counter.incrementAndGet();

        currentList = new ArrayList<V>(bufferSize);
        currentListSorted = false;
    }

    public void add( V v)
        throws IOException
    {
        // The spill happens only when the list is full, and before appending. For example, with
        // bufferSize 10000, the 10001st add writes the first 10000 elements, sorted, to a chunk
        // and leaves the new element alone in the list.
        if( currentList.size() >= bufferSize)
        {
            // сортируем и пишем файл, если массив заполнен
            Collections.sort( currentList, comparator);
            chunkFileList.add( new ChunkFile( currentList));

            currentList.clear();
        }

        currentList.add( v);
        currentListSorted = false;
    }

    public void addAll( Collection<V> collection)
        throws IOException
    {
        for( V v : collection)
        {
            if( currentList.size() >= bufferSize)
            {
                // сортируем и пишем файл, если массив заполнен
                Collections.sort( currentList, comparator);
                chunkFileList.add( new ChunkFile( currentList));

                currentList.clear();
            }

            currentList.add( v);
        }

        currentListSorted = false;
    }

    /**
     * Writes elements in list order with Java serialization, so elements must be Serializable, and
     * readFile has to read the same format back.
     */
    protected void writeFile( File file, List<V> list)
        throws FileNotFoundException, IOException
    {
        // можно переопределить для использования других способов сериализации.

        ObjectOutputStream os = new ObjectOutputStream(
                new BufferedOutputStream( new FileOutputStream( file), 32768));

        int size = list.size();
        for( int i = 0; i < size; i++)
        {
            V v = list.get( i);
            os.writeObject( v);
        }

        os.flush();
        os.close();
    }

    /**
     * Reads a chunk file back one object at a time, with a one-element lookahead in v. A null in v
     * means nothing is buffered, so a null read from the stream ends the iteration just as the end
     * of the file does.
     */
    class ObjectFileIterator implements Iterator<V>, Closeable
    {
        private final ObjectInputStream is;
        private V v;

        public ObjectFileIterator( File file)
            throws FileNotFoundException, IOException
        {
            is = new ObjectInputStream(
                            new BufferedInputStream( new FileInputStream( file), 32768));
        }

        @Override
        public boolean hasNext()
        {
            // Reads only when nothing is buffered, so calling hasNext repeatedly does not skip
            // elements.
            if( v == null)
            {
                try
                {
                    @SuppressWarnings( "unchecked")
                    V tmp = (V)is.readObject();
                    v = tmp;
                }
                catch(ClassNotFoundException e)
                {
                    throw new RuntimeException(e);
                }
                catch( IOException ex)
                {
                    // либо EOF, либо просто ошибка
                    v = null;
                    // Any IOException, including the EOFException at the end of the stream, ends
                    // the iteration and closes the stream.
                    try { is.close(); } catch( IOException e) { };
                }
            }

            if( v != null)
            {
                return true;
            }

            return false;
        }

        @Override
        public V next()
        {
            // Returns what hasNext buffered without reading anything, so hasNext must be called
            // first; otherwise this returns null.
            V res = v;
            v = null;

            return res;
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
            is.close();
        }

    }

    protected Iterator<V> readFile( File file)
        throws IOException
    {
        return new ObjectFileIterator( file);
    }

    /**
     * Wraps a source with its head kept in current. The constructor takes the first element, so
     * the source must be non-empty. A null in current marks the source as exhausted, which is why
     * merged elements are expected to be non-null.
     */
    static class SubIter<V>
    {
        final Iterator<V> iterator;
        V current;

        SubIter(Iterator<V> iterator)
        {
            this.iterator = iterator;
            current = iterator.next();
        }

        public V next()
        {
            V result = current;
            if( result != null) {
                // hasNext is called before next, which ObjectFileIterator needs in order to load
                // its lookahead.
                current = iterator.hasNext() ? iterator.next() : null;
            }
            return result;
        }
    }

    /**
     * Merges sorted sources, keeping only live SubIters in subIters and currentIndex at the one
     * with the smallest head. Each call to next returns that head, advances its source and then
     * finds the new minimum.
     */
    static class MergeIter<V> implements Iterator<V>
    {
        SubIter<V>[] subIters;
        final Comp<V> comp;
        int currentIndex;

        public MergeIter( List<Iterator<V>> iteratorList, Comparator<V> comparator)
        {
            // отбрасываем пустые итераторы
            List<SubIter<V>> list = new ArrayList<SubIter<V>>( iteratorList.size());
            for( int i=0, size = iteratorList.size(); i < size; i++)
            {
                Iterator<V> iterator = iteratorList.get( i);
                // This hasNext call also loads the lookahead that the SubIter constructor then
                // takes. Dropping empty sources means every SubIter starts with a head, and after
                // the sort index 0 holds the smallest one.
                if( iterator.hasNext()) {
                    list.add( new SubIter<V>( iteratorList.get( i)));
                }
            }
            subIters = list.toArray( new SubIter[list.size()]);
            comp = new Comp<V>( comparator);

            // сортируем
            Arrays.sort( subIters, comp);
            currentIndex = 0;
        }

        @Override
        public boolean hasNext()
        {
            // Sources are removed as soon as they run out, so a non-empty array always has a
            // pending element.
            if( subIters.length == 0) {
                return false;
            }

            return true;
        }

        @Override
        public V next()
        {
            SubIter<V>[] subIters = this.subIters;
            int currentIndex = this.currentIndex;

            SubIter<V> current = subIters[currentIndex];
            V result = current.next();

            // An exhausted source is cut out of the array and its reader is closed; the search
            // then starts again from index 0.
            if( current.current == null)
            {
                // конец данного итератора
                // удаляем его из массива
                SubIter<V>[] newSubIters = new SubIter[this.subIters.length-1];

                System.arraycopy( subIters, 0, newSubIters, 0, currentIndex);
                System.arraycopy( subIters, currentIndex+1, newSubIters, currentIndex, newSubIters.length - currentIndex);

                this.subIters = newSubIters;
                subIters = newSubIters;

                if( current.iterator instanceof Closeable) {
                    try { ((Closeable)current.iterator).close(); } catch( IOException e) { };
                }

                // This was the last element of the last source: the array is now empty, so hasNext
                // returns false.
                if( subIters.length < 1) {
                    return result;
                }

                this.currentIndex = currentIndex = 0;
                current = subIters[0];
            }

            // определяем следующий элемент

            switch( subIters.length)
            {
                // Up to three sources are compared directly. Ties keep the lower index, because
                // the choice moves only when the left side is strictly greater.
                case 1 :
                    break;
                case 2 :
                    if( comp.compare( subIters[0], subIters[1]) > 0)
                    {
                        // the second
                        this.currentIndex = 1;
                    }
                    else
                    {
                        // the first
                        this.currentIndex = 0;
                    }
                    break;
                case 3 :
                    // Example: with heads 7, 4 and 9, 7 is greater than 4, and 4 is not greater
                    // than 9, so index 1 is chosen.
                    if( comp.compare( subIters[0], subIters[1]) > 0)
                    {
                        if( comp.compare( subIters[1], subIters[2]) > 0)
                        {
                            // the third
                            this.currentIndex = 2;
                        }
                        else
                        {
                            // the second
                            this.currentIndex = 1;
                        }
                    }
                    else
                    {
                        if( comp.compare( subIters[0], subIters[2]) > 0)
                        {
                            // the third
                            this.currentIndex = 2;
                        }
                        else
                        {
                            // the first
                            this.currentIndex = 0;
                        }
                    }
                    break;
                default :
                    // Scans from the advanced source to the end and then from the start, keeping
                    // the smallest head. For example, with heads 5, 9, 8, 7 and currentIndex 1: 9
                    // gives way to 8 at index 2, then to 7 at index 3, then to 5 at index 0, so
                    // currentIndex becomes 0.
                    int idx = currentIndex;
                    int i = idx + 1;
                    for( ; i < subIters.length; i++)
                    {
                        if( comp.compare( current, subIters[i]) > 0)
                        {
                            current = subIters[i];
                            currentIndex = i;
                        }
                    }
                    for( i = 0; i < idx; i++)
                    {
                        if( comp.compare( current, subIters[i]) > 0)
                        {
                            current = subIters[i];
                            currentIndex = i;
                        }
                    }

                    this.currentIndex = currentIndex;
            }

            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void finalize()
            throws Throwable
        {
            // Closes the readers of sources not yet exhausted when an unfinished merge is
            // garbage-collected.
            SubIter<V>[] subIters = this.subIters;
            if( subIters == null || subIters.length <= 0) {
                return;
            }

            for( int i = 0; i < subIters.length; i++)
            {
                Iterator<V> iter = subIters[i].iterator;
                if(iter instanceof Closeable) {
                    ((Closeable)iter).close();
                }
            }
        }
    }

    @Override
    public Iterator<V> iterator()
    {
        // With no chunk files, the sorted list itself is iterated and no merge is needed.
        if( chunkFileList.size() == 0)
        {
            // нет файлов чанков
            if( !currentListSorted) {
                Collections.sort( currentList, comparator);
                currentListSorted = true;
            }
            return currentList.iterator();
        }

        List<Iterator<V>> iteratorList = new ArrayList<Iterator<V>>();

        try {
            // Each call opens a new reader per chunk file, so earlier iterators keep their own
            // positions.
            for( ChunkFile chunkFile : chunkFileList) {
                iteratorList.add( readFile( chunkFile.file));
            }
        } catch( IOException ex) {
            throw new RuntimeException(ex);
        }

        if( currentList.size() > 0)
        {
            if( !currentListSorted) {
                Collections.sort( currentList, comparator);
                currentListSorted = true;
            }
            // The in-memory list joins the merge as one more sorted source.
            iteratorList.add( currentList.iterator());
        }

        return new MergeIter<V>( iteratorList, comparator);
    }

    /**
     * Очищает объект. Удаляет все временные файлы чанков.
     */
    public void clear()
    {
        for( ChunkFile chunkFile : chunkFileList) {
            chunkFile.file.delete();
        }
        chunkFileList.clear();
        // After this the object can be reused: add starts with an empty list, and iterator() sees
        // no chunks.
        currentList.clear();

        currentListSorted = false;
    }

    @Override
    public void recycle()
    {
        clear();
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        // Deletes leftover chunk files when the object is garbage-collected without having been
        // recycled.
        if( chunkFileList.size() > 0) {
            recycle();
        }
    }

    /*
     * test code
     */
    public static void main( String[] args) throws IOException
    {

        FileSort<Integer> fileSort = new FileSort<Integer>(new Comparator<Integer>(){
            @Override
            public int compare(Integer o1, Integer o2)
            {
                // Subtraction cannot overflow here, because the values lie between 0 and 99999999.
                return o1 - o2;
            }}, 400000);

        System.gc();System.gc();System.gc();
        System.out.println( Utils.memoryStatus());

        Random random = new Random();
        // With a buffer of 400000, one million adds spill chunks at the 400001st and 800001st adds
        // and leave 200000 elements in memory, so iteration merges three sources.
        for( int i = 0; i < 1000000; i++)
        {
            fileSort.add( random.nextInt(100000000));
        }

        System.gc();System.gc();System.gc();
        System.out.println( Utils.memoryStatus());

        int c = Integer.MIN_VALUE;
        // Each pass checks that the values never decrease. The second pass runs a fresh merge over
        // the same chunk files.
        for( Integer i : fileSort) {
            if( c > i) System.out.println("ERROR");
            c = i;
        }

        c = Integer.MIN_VALUE;
        for( Integer i : fileSort) {
            if( c > i) System.out.println("ERROR");
            c = i;
        }

        fileSort.recycle();

        System.gc();System.gc();System.gc();
        System.out.println( Utils.memoryStatus());
    }

}
