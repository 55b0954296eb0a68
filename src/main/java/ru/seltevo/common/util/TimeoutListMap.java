package ru.seltevo.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Коллекция, в которой можно посмотреть содержащиеся в ней значения по ключу
 * и удалить или добавить значение по ключу.
 * Значение может быть автоматически удалено по таймеру. По умолчанию в качестве
 * таймера используется {@link ScheduledExecutorService}. Также возможно
 * удаление в отдельном легковесном потоке, имя которого указывается конструктору.
 *
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class TimeoutListMap<K extends Comparable<K>,V> {

    private static final Logger logger = Logger.getLogger(TimeoutListMap.class);

    /**
     * Коллекция для хранения значений, к которым возможен добавление и
     * удаление одинаковых строк.
     */
    private final CopyOnWriteListMap<K, V> map = new CopyOnWriteListMap<K, V>(64, 2);
    
    /**
     * Очередь для хранения времени добавленных значений. 
     */
    private final DelayQueue<Entry> queue = new DelayQueue<Entry>();

    /**
     * Runnable объект, удаляющий строки из списка.
     */
    private final Runnable worker;

    /**
     * Конструктор.
     * @param scheduledExecutorService планировщик запуска удаления
     * @param initialDelay задержка перед первым запуском удаления
     * @param period период запуска устаревших значений на удаление
     * @param unit единица измерения задержки и периода
     */
    public TimeoutListMap(ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
        // Each Worker run drains every entry whose delay has passed, so an entry may outlive its
        // expiry by up to one period plus the run time.
        worker = new Worker();
        scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
    }

    /**
     * Конструктор для использования запускаемого потока.
     * @param queue не используется
     * @param workerName наименование легковесного потока
     */
    public TimeoutListMap(final BlockingQueue<? extends Map.Entry<K, V>> queue, String workerName) {
        // The queue argument is ignored; this thread always takes from the private DelayQueue.
        worker = new ThreadWorker();
        Thread thread = new Thread(worker, workerName);
        // The thread is never stopped by this class, so it lives as long as the process.
        thread.start();
    }

    /**
     * Добавление значения
     */
    public void add (final K key, final V value, long expire){
        // The map is written before the queue, so the worker can never take an entry whose value
        // is not yet in the map.
        map.add(key, value);
        // Each add queues its own entry, so adding the same pair twice gives two timed removals of
        // that pair.
        queue.add(new Entry(key, value, expire));
    }

    /**
     * Удаление значения
     */
    public boolean remove (final K key, final V value){
        // One matching queue entry is dropped from the DelayQueue with the value, so it cannot
        // later remove an equal pair added again.
        final boolean removed = map.remove(key, value);
        if (removed) {
            for (Iterator<Entry> it = queue.iterator(); it.hasNext();) {
                final Entry entry = it.next();
                if (entry.key.equals(key) && (value == null ? entry.value == null : value.equals(entry.value))) {
                    it.remove();
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * Получение всех значений по ключу
     */
    public List<V> get (final K key){
        return map.get(key);
    }

    /**
     * Удаление всех значений по ключу
     */
    public List<V> remove (final K key){
        return map.remove(key);
    }

    private class Entry extends DelayedAdapter{
        final K key;
        final V value;

        /**
         * How expire is read (absolute time or delay) is decided by DelayedAdapter.
         */
        public Entry(K key, V value, long expire) {
            super(expire);
            this.key = key;
            this.value = value;
        }
    }
    private class Worker implements Runnable {
        public void run() {
            try {
                final Queue<Entry> queue = TimeoutListMap.this.queue;
                Entry entry;
                // DelayQueue.poll returns only expired entries, so the loop stops at the first one
                // not yet due, even if later ones remain.
                while ((entry = queue.poll()) != null) {
                    map.remove(entry.key, entry.value);
                }
            } catch (Throwable e) {
                // The exception is caught and logged so that the scheduled task is not cancelled.
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class ThreadWorker implements Runnable{

        @Override
        public void run() {
            final BlockingQueue<Entry> queue = TimeoutListMap.this.queue;
            while (true) {
                try {
                    // take blocks until the head entry's delay has passed.
                    final Entry entry = queue.take();
                    map.remove(entry.key, entry.value);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again and the thread ends.
                    Thread.currentThread().interrupt();
                    logger.error(e.getMessage(), e);
                    return;
                } catch (Throwable e){
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

}
