package com.github.calnodor.wing.delay.queue.redis;

import com.github.calnodor.wing.delay.queue.DelayQueue;
import com.github.calnodor.wing.delay.queue.DelayQueueListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBlockingQueue;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RedissonClient;

public class RedisDelayQueue implements DelayQueue {

  private final RedissonClient redissonClient;
  private final List<DelayQueueListener> listeners;
  private final ExecutorService executor;

  public RedisDelayQueue(final RedissonClient redissonClient, final List<DelayQueueListener> listeners) {
    this.redissonClient = redissonClient;
    this.listeners = listeners;
    // One thread per listener, because each listener's loop blocks on take() for its whole life;
    // an empty list makes the pool constructor throw.
    this.executor = Executors.newFixedThreadPool(listeners.size());
  }

  @Override
  public void add(final String queueName, final String item, final long duration, final TimeUnit timeUnit) {
    final RBlockingQueue<String> blockingQueue = redissonClient.getBlockingQueue(queueName);
    final RDelayedQueue<String> delayedQueue = redissonClient.getDelayedQueue(blockingQueue);
    delayedQueue.offer(item, duration, timeUnit);
    // The delayed queue is obtained on every call and destroyed after the offer; the listener's own
    // delayed queue moves the message once it expires.
    delayedQueue.destroy();
  }

  @Override
  public void start() {
    for (final DelayQueueListener listener : listeners) {
      final RBlockingQueue<String> queue = redissonClient.getBlockingQueue(listener.queueName());
      // Redisson moves expired messages into the blocking queue only while a delayed queue of it
      // is alive, so the loop holds one for as long as it listens. It is taken before start()
      // returns, so that an add() destroying its own delayed queue never races with this one.
      final RDelayedQueue<String> delayedQueue = redissonClient.getDelayedQueue(queue);
      executor.submit(() -> {
        while (!Thread.currentThread().isInterrupted()) {
          try {
            final String message = queue.take();
            try {
              listener.onExpire(message);
            } catch (final RuntimeException e) {
              // A listener's failure on one message goes to the thread's uncaught exception handler,
              // and the loop goes on to the next message.
              Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        delayedQueue.destroy();
      });
    }
  }

  @Override
  public void shutdown() {
    // interrupt listener threads blocked on take() so their loops can exit
    executor.shutdownNow();
  }
}
