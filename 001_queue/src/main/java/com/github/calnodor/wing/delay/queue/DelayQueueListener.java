package com.github.calnodor.wing.delay.queue;

public interface DelayQueueListener {

  /**
   * Must equal the queueName given to add for messages to arrive.
   */
  String queueName();

  /**
   * Invoked on messages whose delay time has expired
   *
   * @param message item on expired queue
   */
  void onExpire(String message);
}
