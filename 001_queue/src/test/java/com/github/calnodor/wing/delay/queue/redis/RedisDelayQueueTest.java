/*
 * Tests RedisDelayQueue against a live Redis server. Each test builds a queue over the shared
 * Redisson client and one or more Recorder listeners, starts it, adds messages with delays, and
 * then reads what each listener received. Recorder collects every expired message into a blocking
 * queue, and its next() waits at most five seconds, so a missing delivery shows up as a null
 * result instead of a hang.
 */
package com.github.calnodor.wing.delay.queue.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.calnodor.wing.delay.queue.DelayQueueListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;

/**
 * Runs against a Redis server, redis://localhost:6379 unless -Dredis.address says otherwise.
 */
class RedisDelayQueueTest {

  /**
   * JUnit makes a new test instance for each test method by default, so each test gets its own
   * client and close() shuts down only that one.
   */
  private final RedissonClient redisson = redisson();

  private static RedissonClient redisson() {
    final Config config = new Config();
    // The redis.address system property wins; without it the local default address is used.
    config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://localhost:6379"));
    return Redisson.create(config);
  }

  @AfterEach
  void close() {
    redisson.shutdown();
  }

  @Test
  void eachListenerGetsItsOwnMessagesOnceTheirDelayHasPassed() throws Exception {
    final Recorder orders = new Recorder();
    final Recorder mails = new Recorder();
    final RedisDelayQueue queue = new RedisDelayQueue(redisson, List.of(orders, mails));
    queue.start();
    final long begin = System.nanoTime();
    // Messages are added out of delay order (o1 at 1500 ms, o2 at 500 ms, m1 at 1000 ms), so the
    // assertions below check delivery by expiry time, not by add order.
    queue.add(orders.name, "o1", 1500, TimeUnit.MILLISECONDS);
    queue.add(orders.name, "o2", 500, TimeUnit.MILLISECONDS);
    queue.add(mails.name, "m1", 1000, TimeUnit.MILLISECONDS);

    assertThat(orders.next()).isEqualTo("o2");
    // o2 must arrive no sooner than its 500 ms delay and before o1's 1500 ms is due.
    assertThat(millisSince(begin)).isBetween(500L, 1499L);
    assertThat(mails.next()).isEqualTo("m1");
    assertThat(millisSince(begin)).isGreaterThanOrEqualTo(1000);
    assertThat(orders.next()).isEqualTo("o1");
    assertThat(millisSince(begin)).isGreaterThanOrEqualTo(1500);
    // m1 was the only message for mails, so its queue must stay empty for another 500 ms.
    assertThat(mails.received.poll(500, TimeUnit.MILLISECONDS)).isNull();
    queue.shutdown();
  }

  @Test
  void theListeningSideDeliversMessagesOfAClientThatHasGone() throws Exception {
    final Recorder notes = new Recorder();
    final RedisDelayQueue queue = new RedisDelayQueue(redisson, List.of(notes));
    queue.start();
    final RedissonClient producer = redisson();
    // This second queue only produces and is never started, so only the first queue can deliver
    // n1.
    new RedisDelayQueue(producer, List.of(new Recorder())).add(notes.name, "n1", 300, TimeUnit.MILLISECONDS);
    // The producer is gone right after adding, so delivery depends on the listening side alone.
    producer.shutdown();

    assertThat(notes.next()).isEqualTo("n1");
    queue.shutdown();
  }

  @Test
  void aListenerThatFailsOnOneMessageStillGetsTheNext() throws Exception {
    // The message is recorded before the throw, so next() still returns "bad" even though the
    // listener fails on it.
    final Recorder notes = new Recorder() {
      @Override
      public void onExpire(final String message) {
        super.onExpire(message);
        if (message.equals("bad")) {
          throw new IllegalStateException(message);
        }
      }
    };
    final RedisDelayQueue queue = new RedisDelayQueue(redisson, List.of(notes));
    queue.start();
    queue.add(notes.name, "bad", 100, TimeUnit.MILLISECONDS);
    // "good" is due 300 ms after "bad", so it tests that the queue keeps delivering after the
    // listener threw.
    queue.add(notes.name, "good", 400, TimeUnit.MILLISECONDS);

    assertThat(notes.next()).isEqualTo("bad");
    assertThat(notes.next()).isEqualTo("good");
    queue.shutdown();
  }

  @Test
  void shutdownStopsTakingMessages() throws Exception {
    final Recorder notes = new Recorder();
    final RedisDelayQueue queue = new RedisDelayQueue(redisson, List.of(notes));
    queue.start();
    queue.shutdown();
    // The add comes after shutdown; 1500 ms is well past its 100 ms delay, so a null here means
    // nothing was taken.
    queue.add(notes.name, "late", 100, TimeUnit.MILLISECONDS);

    assertThat(notes.received.poll(1500, TimeUnit.MILLISECONDS)).isNull();
  }

  private static long millisSince(final long begin) {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - begin);
  }

  private static class Recorder implements DelayQueueListener {

    /**
     * The random name keeps each listener's queue apart from those of other tests and runs on the
     * same server.
     */
    private final String name = "test-" + UUID.randomUUID();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Override
    public String queueName() {
      return name;
    }

    @Override
    public void onExpire(final String message) {
      received.add(message);
    }

    String next() throws InterruptedException {
      // Returns null after five seconds without a message, which makes the equality assertions
      // fail.
      return received.poll(5, TimeUnit.SECONDS);
    }
  }
}
