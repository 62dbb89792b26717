/*
 * Wires a Redisson client and a RedisDelayQueue as beans, then runs once. The run creates the note
 * table, queues every non-option argument with a one-second delay, waits until all of them are
 * stored, and prints the table. The semaphore shared by the listener and the runner is what holds
 * the runner until each queued note has been inserted. Spring calls start on the queue at
 * creation, and shuts down the queue and the client when the context closes.
 */
package com.github.calnodor.wing.example;

import com.github.calnodor.wing.delay.queue.DelayQueue;
import com.github.calnodor.wing.delay.queue.DelayQueueListener;
import com.github.calnodor.wing.delay.queue.redis.RedisDelayQueue;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Adds each argument that is not a --setting to the "note" queue; its listener stores the note
 * through the mapper of the "example" data source once the delay has passed.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Starts with zero permits. Each stored note releases one, and the runner waits for one per
     * queued note.
     */
    private final Semaphore arrived = new Semaphore(0);

    public static void main(String[] args) {
        // SpringApplication.exit closes the context, which runs the shutdown destroy methods, and
        // passes its exit code to System.exit.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Bean(destroyMethod = "shutdown")
    RedissonClient redissonClient(@Value("${example.redis.address}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    /**
     * Runners execute after the context is refreshed, so start has already run before the runner
     * adds any note.
     */
    @Bean(initMethod = "start", destroyMethod = "shutdown")
    RedisDelayQueue delayQueue(RedissonClient redissonClient, NoteMapper noteMapper) {
        return new RedisDelayQueue(redissonClient, List.of(new DelayQueueListener() {

            @Override
            public String queueName() {
                return "note";
            }

            @Override
            public void onExpire(String message) {
                noteMapper.insert(message);
                // The release comes only after the insert, so the runner never prints before a
                // note is stored.
                arrived.release();
            }
        }));
    }

    @Bean
    ApplicationRunner notes(DelayQueue delayQueue, NoteMapper noteMapper, Environment environment) {
        return args -> {
            noteMapper.createTable();
            // Option arguments such as --example.redis.address=... are left out; only plain
            // arguments become notes.
            List<String> notes = args.getNonOptionArgs();
            for (String note : notes) {
                delayQueue.add("note", note, 1, TimeUnit.SECONDS);
            }
            // With no arguments this asks for zero permits and returns at once.
            arrived.acquire(notes.size());
            System.out.println("Notes: " + noteMapper.findAll());
            // Prints whatever spring.redis.cluster.nodes resolves to, or null when it is unset.
            System.out.println("Redis cluster nodes from wing-redis.properties: "
                    + environment.getProperty("spring.redis.cluster.nodes"));
        };
    }
}
