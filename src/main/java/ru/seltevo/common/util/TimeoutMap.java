package ru.seltevo.common.util;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Коллекция значений, которые могут быть удалены по истечению времени
 * добавления.
 * По умолчанию в качестве таймера используется {@link ScheduledExecutorService}.
 * Также возможно удаление в отдельном легковесном потоке, имя которого
 * указывается конструктору.
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class TimeoutMap<K, V> {

    private static final Logger logger = Logger.getLogger(TimeoutMap.class);

    private final ConcurrentMap<K, V> map = new ConcurrentHashMap<K,V>();
    
    /**
     * Очередь для хранения времени добавленных значений.
     */
    private final DelayQueue<Entry> queue = new DelayQueue<Entry>();

    /**
     * Runnable объект, удаляющий строки из списка.
     */
    private final Runnable worker;
    
    /**
     * Volatile, so shutdown from another thread stops the ThreadWorker loop after its current take
     * returns.
     */
    private volatile boolean working = true;

    /**
     * Задача удаления в планировщике.
     */
    private final ScheduledFuture<?> future;

    /**
     * Легковесный поток удаления, null при использовании планировщика.
     */
    private final Thread thread;
    
    /**
     * Конструктор.
     * @param scheduledExecutorService планировщик запуска удаления
     * @param initialDelay задержка перед первым запуском удаления
     * @param period период запуска устаревших значений на удаление
     * @param unit единица измерения задержки и периода
     */
    public TimeoutMap(ScheduledExecutorService scheduledExecutorService,
                      long initialDelay, long period, TimeUnit unit) {
        
        worker = new Worker();
        future = scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
        thread = null;
    }

    /**
     * Конструктор для использования запускаемого потока.
     * @param workerName наименование легковесного потока
     */
    public TimeoutMap(final String workerName) {
        worker = new ThreadWorker();
        future = null;
        thread = new Thread(worker, workerName);
        thread.start();
    }

    /**
     * Добавление значения
     * @param key ключ
     * @param value значение
     * @param expire время актуальности значения
     */
    public void put(final K key, final V value, final long expire) {
        // put does not cancel the earlier queue entry for the key, but that entry removes only if
        // the value is still the same.
        map.put(key, value);
        queue.add(new Entry(key, value, expire));
    }

    /**
     * Добавление значения с условием
     * @param key ключ
     * @param value значение
     * @param expire время актуальности значения
     * @return предыдущее значение по ключу, null если значение добавлено
     */
    public V putIfAbsent(final K key, final V value, final long expire) {
        // An entry is queued only if the value was really inserted; a present key keeps its old
        // expiry.
        V result = map.putIfAbsent(key, value);
        if (result == null) {
            queue.add(new Entry(key, value, expire));
        }
        return result;
    }

    /**
     * Удаление значения
     * @param key ключ
     * @return предыдущее значение по ключу
     */
    public V remove (K key) {
        return map.remove(key);
    }

    /**
     * Удаление значения
     * @param key ключ
     * @param value значение
     * @return true если элемент был удален
     */
    public boolean remove(final K key, final V value) {
        return map.remove(key, value);
    }

    /**
     * Получить значение по ключу
     */
    public V get(final K key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public void clear() {
        // Queue entries are kept after clear; they later remove nothing unless an equal pair has
        // been added again.
        map.clear();
    }

    public void shutdown() {
        // The thread is interrupted so that a blocked take returns and the flag is seen.
        this.working = false;
        if (thread != null) {
            thread.interrupt();
        }
        if(future != null) {
            // false lets a run already in progress finish.
            future.cancel(false);
        }
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    private class Entry extends DelayedAdapter {
        final K key;
        final V value;

        public Entry(K key, V value, long expire) {
            super(expire);
            this.key = key;
            this.value = value;
        }
    }

    private class Worker implements Runnable {
        public void run() {
            try {
                final Queue<Entry> queue = TimeoutMap.this.queue;
                Entry entry;
                while ((entry = queue.poll()) != null) {
                    // The two-argument remove keeps a newer value under the same key from being
                    // dropped when an older entry expires.
                    map.remove(entry.key, entry.value);
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class ThreadWorker implements Runnable{

        @Override
        public void run() {
            final BlockingQueue<Entry> queue = TimeoutMap.this.queue;
            while (working) {
                try {
                    final Entry entry = queue.take();
                        // Removal is by key and value, so a value replaced by put is not deleted
                        // when the old entry expires.
                        map.remove(entry.key, entry.value);
                } catch (InterruptedException e) {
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
