package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Коллекция значений, которые могут быть удалены по истечению времени
 * добавления.
 * По умолчанию в качестве таймера используется {@link ScheduledExecutorService}.
 * Также возможно использование своего таймера путем указания конструктору {@link BlockingQueue<K>}
 * вместе с именем легковесного потока.
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class TimeoutMapOld<K, V> {

    private static final Logger logger = Logger.getLogger(TimeoutMapOld.class);

    private final ConcurrentMap<K, V> map;
    
    /**
     * Очередь для хранения времени добавленных значений. 
     */
    private final Queue<K> queue;

    /**
     * Правило, определяющее, можно ли удалить очередной элемент очереди.
     */
    private final Matcher<K> matcher;

    /**
     * Runnable объект, удаляющий строки из списка.
     */
    private final Runnable worker;
    
    /**
     * Конструктор.
     * @param matcher правило удаления элементов очереди
     * @param scheduledExecutorService планировщик запуска удаления
     * @param initialDelay задержка перед первым запуском удаления
     * @param period период запуска устаревших значений на удаление
     * @param unit единица измерения задержки и периода
     */
    public TimeoutMapOld(Matcher<K> matcher, ScheduledExecutorService scheduledExecutorService,
                         long initialDelay, long period, TimeUnit unit) {
        if (matcher == null)
            throw new IllegalArgumentException();
        map = new ConcurrentHashMap<K, V>();
        // This queue has no delay, so the matcher alone decides when keys leave the map.
        queue = new LinkedBlockingQueue<K>();
        this.matcher = matcher;
        worker = new MatcherWorker();
        scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
    }

    /**
     * Конструктор, когда очередь является {@link java.util.concurrent.DelayQueue}.
     * @param queue должна быть реализована на базе {@link java.util.concurrent.DelayQueue}
     * @param scheduledExecutorService планировщик запуска удаления
     * @param initialDelay задержка перед первым запуском удаления
     * @param period период запуска устаревших значений на удаление
     * @param unit единица измерения задержки и периода
     */ 
    public TimeoutMapOld(DelayQueue<?> queue, ScheduledExecutorService scheduledExecutorService,
                         long initialDelay, long period, TimeUnit unit) {
        map = new ConcurrentHashMap<K, V>();
        // Keys are removed as soon as poll returns them, so K itself must be Delayed for the delay
        // to apply.
        this.queue = (Queue<K>)queue;
        matcher = null;
        worker = new Worker();
        scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
    }

    /**
     * Конструктор для использования запускаемого потока.
     * @param queue очередь ключей на удаление
     * @param workerName наименование легковесного потока
     */
    public TimeoutMapOld(final BlockingQueue<K> queue, String workerName) {
        map = new ConcurrentHashMap<K, V>();
        this.queue = queue;
        matcher = null;
        worker = new ThreadWorker();
        Thread thread = new Thread(worker, workerName);
        thread.start();
    }

    /**
     * Добавление значения
     * @param key ключ
     * @param value значение
     */
    public void put(K key, V value) {
        map.put(key, value);
        // Removal is by key only; with a matcher or a supplied blocking queue, an earlier queue
        // entry for this key will remove the newer value too.
        queue.add(key);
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
    public boolean remove(K key, V value) {
        return map.remove(key, value);
    }

    /**
     * Получить значение по ключу
     */
    public V get(K key) {
        return map.get(key);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    private class Worker implements Runnable {
        public void run() {
            try {
                final Queue<K> queue = TimeoutMapOld.this.queue;
                K key;
                while ((key = queue.poll()) != null) {
                    // A key that was put again since it was queued stays until its latest entry
                    // comes due.
                    if (!queue.contains(key))
                        map.remove(key);
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class MatcherWorker implements Runnable {
        public void run() {
            try {
                final Queue<K> queue = TimeoutMapOld.this.queue;
                K key;
                // Stops at the first key the matcher rejects; the queue is assumed to be in expiry
                // order.
                while ((key = queue.peek()) != null && matcher.matched(key)) {
                    // Correct only while this worker is the sole consumer; peek and poll are
                    // separate steps.
                    key = queue.poll();
                    map.remove(key);
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class ThreadWorker implements Runnable{

        @Override
        public void run() {
            final BlockingQueue<K> queue = (BlockingQueue<K>)TimeoutMapOld.this.queue;
            while (true) {
                try {
                    final K key = queue.take();
                        // The key is removed as soon as take returns it, so the supplied queue
                        // alone sets the timing.
                        map.remove(key);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again and the worker stops.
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
