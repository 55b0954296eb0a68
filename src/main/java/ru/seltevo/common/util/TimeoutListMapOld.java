package ru.seltevo.common.util;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.model.KeyValue;

/**
 * Коллекция, в которой можно посмотреть содержащиеся в ней значения по ключу
 * и удалить или добавить значение по ключу.
 * Значение может быть автоматически удалено по таймеру. По умолчанию в качестве
 * таймера используется {@link ScheduledExecutorService}. Также возможно
 * использование своего таймера путем указания конструктору
 * {@link BlockingQueue} и имени легковесного потока.
 *
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class TimeoutListMapOld<K extends Comparable<K>,V> {

    private static final Logger logger = Logger.getLogger(TimeoutListMapOld.class);

    /**
     * Коллекция для хранения значений, к которым возможен добавление и
     * удаление одинаковых строк.
     */
    private final CopyOnWriteListMap<K, V> map;
    
    /**
     * Очередь для хранения времени добавленных значений. 
     */
    private final Queue<Map.Entry<K, V>> queue;

    /**
     * Правило, определяющее, можно ли удалить очередной элемент очереди.
     */
    private final Matcher<Map.Entry<K, V>> matcher;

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
    public TimeoutListMapOld(Matcher<Map.Entry<K, V>> matcher, ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
        if (matcher == null)
            throw new IllegalArgumentException();
        map = new CopyOnWriteListMap<K, V>(64, 2);
        queue = new LinkedBlockingQueue<Map.Entry<K,V>>();
        this.matcher = matcher;
        worker = new MatcherWorker();
        // Fixed rate, unlike the other constructors: if a run takes longer than the period, the
        // next run starts right after it.
        scheduledExecutorService.scheduleAtFixedRate(worker, initialDelay, period, unit);
    }

    /**
     * Конструктор, когда очередь является {@link java.util.concurrent.DelayQueue}.
     * @param queue должна быть реализована на базе {@link java.util.concurrent.DelayQueue}
     * @param scheduledExecutorService планировщик запуска удаления
     * @param initialDelay задержка перед первым запуском удаления
     * @param period период запуска устаревших значений на удаление
     * @param unit единица измерения задержки и периода
     */ 
    public TimeoutListMapOld(DelayQueue<? extends Map.Entry<K,V>> queue, ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit) {
        map = new CopyOnWriteListMap<K, V>(64, 2);
        // The DelayQueue is used through a raw cast; its elements must be Map.Entry, or the worker
        // fails with ClassCastException at poll time.
        this.queue = (Queue<Map.Entry<K,V>>)(Queue)queue;
        matcher = null;
        worker = new Worker();
        scheduledExecutorService.scheduleWithFixedDelay(worker, initialDelay, period, unit);
    }

    /**
     * Конструктор для использования запускаемого потока.
     * @param queue очередь элементов на удаление
     * @param workerName наименование легковесного потока
     */
    public TimeoutListMapOld(final BlockingQueue<? extends Map.Entry<K, V>> queue, String workerName) {
        map = new CopyOnWriteListMap<K, V>(64, 2);
        // The same cast as above; ThreadWorker later casts it back to BlockingQueue.
        this.queue = (Queue<Map.Entry<K,V>>)(Queue)queue;
        matcher = null;
        worker = new ThreadWorker();
        Thread thread = new Thread(worker, workerName);
        thread.start();
    }

    /**
     * Добавление значения
     */
    public void add (K key, V value){
        map.add(key, value);
        // Each call queues a new KeyValue, so duplicate pairs are removed one queue entry at a
        // time.
        queue.add(new KeyValue<K, V>(key,value));
    }

    /**
     * Добавление значения
     */
    public void add (Map.Entry<K, V> keyValue){
        map.add(keyValue.getKey(), keyValue.getValue());
        // With a DelayQueue this entry must itself be Delayed, or DelayQueue.add throws
        // ClassCastException after the map has already been changed.
        queue.add(keyValue);
    }

    /**
     * Удаление значения
     */
    public boolean remove (K key, V value){
        return map.remove(key, value);
    }

    /**
     * Получение всех значений по ключу
     */
    public List<V> get (K key){
        return map.get(key);
    }

    /**
     * Удаление всех значений по ключу
     */
    public List<V> remove (K key){
        return map.remove(key);
    }

    private class Worker implements Runnable {
        public void run() {
            try {
                final Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
                Map.Entry<K, V> entry;
                while ((entry = queue.poll()) != null) {
                    // With a DelayQueue, poll returns only expired entries; otherwise every queued
                    // entry is removed on this run.
                    map.remove(entry.getKey(), entry.getValue());
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class MatcherWorker implements Runnable {
        public void run() {
            try {
                final Queue<Map.Entry<K, V>> queue = TimeoutListMapOld.this.queue;
                Map.Entry<K, V> entry;
                // The order is FIFO: removal stops at the first entry the matcher rejects, even if
                // entries behind it would match.
                while ((entry = queue.peek()) != null && matcher.matched(entry)) {
                    // peek and poll are separate steps, so this is correct only while this worker
                    // is the sole consumer of the queue.
                    entry = queue.poll();
                    map.remove(entry.getKey(), entry.getValue());
                }
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    private class ThreadWorker implements Runnable{

        @Override
        public void run() {
            final BlockingQueue<Map.Entry<K, V>> queue = (BlockingQueue<Map.Entry<K, V>>)TimeoutListMapOld.this.queue;
            while (true) {
                try {
                    final Map.Entry<K, V> entry = queue.take();
                    map.remove(entry.getKey(), entry.getValue());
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
