package com.github.calnodor.wing.delay.queue;

import java.util.concurrent.TimeUnit;

/**
 * Messages are grouped by queue name, and each one goes to the listener whose queueName matches,
 * once the message's delay has passed.
 */
public interface DelayQueue {

  /**
   * Add new message to specified queue, which will expire after delay time is passed.
   * Once a message is expired, onExpire of {@link DelayQueueListener} will get called in blocking queue
   * @param queueName        name of queue the message is added to
   * @param message          message to expire in the queue
   * @param delay            amount of expire delay
   * @param timeUnit         unit of expire delay
   */
  void add(final String queueName, final String message, final long delay, final TimeUnit timeUnit);

  /**
   * Start listening to messages that are expired of each queue.
   * Once a message is expired, onExpire of {@link DelayQueueListener} will get called in blocking queue
   */
  void start();

  /**
   * Shutdown all resources including thread pool
   */
  void shutdown();
}
