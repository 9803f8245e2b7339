package com.torronix.userclient;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.json.JSONObject;

/**
 * Kafka Producer that sends updates to the sentiment-model
 * to update the dictionary.
 */
public class Producer extends Thread {
    /**
     * Every update goes to this fixed topic; consumers of it must expect the JSON built in the
     * constructor.
     */
    private final String TOPIC = "model-updates";
    // Kafka producer
    private final KafkaProducer kafkaProducer;

    // JSON object to send
    private final JSONObject obj;
    private Integer key = 0;

    /**
     * Constructor for a new Producer
     * @param brokers a comma separated string with the Kafka brokers
     */
    public Producer(String brokers) {

        // Create properties for Kafka connection
        Properties properties = new Properties();
        // Taken from the flink section of the ini; a null value makes the KafkaProducer
        // constructor fail.
        properties.put("bootstrap.servers", brokers);
        properties.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        properties.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");

        // Sets the message to a static JSON object
        obj = new JSONObject();
        // Message body is fixed and identical for every update; only the key changes.
        obj.put("model", "sentiment-model");
        obj.put("message-type", "update-dict");
        obj.put("content", "none");

        // Instantiate Kafka Producer
        kafkaProducer = new KafkaProducer<String, String>(properties);
    }

    /**
     * Sends an update signal to the model to compute the
     * scores of the new dictionary
     */
    public void sendUpdate() {
        // Sends the signal
        kafkaProducer.send(new ProducerRecord<String, String>(TOPIC, String.valueOf(key += 1), obj.toString()));
    }

    /**
     * Sends the updates still buffered and releases the Kafka client.
     */
    public void close() {
        kafkaProducer.close();
    }
}
