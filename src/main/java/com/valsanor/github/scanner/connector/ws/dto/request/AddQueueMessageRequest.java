/*
 * Builds the "addQueueMessage" internal API request, which names a target queue and carries a
 * message, routing key and sleep delay. The queue name is fixed at construction, and the other
 * three values are filled in afterwards.
 */
package com.valsanor.github.scanner.connector.ws.dto.request;

public class AddQueueMessageRequest extends InternalApiRequest {
    private static final String REQUEST_TYPE = "addQueueMessage";

    private String queueName;
    private String message;
    private String routingKey;
    private int sleepDelay;

    /**
     * Only the queue name is set here; message and routingKey stay null and sleepDelay stays 0
     * until their setters run.
     */
    public AddQueueMessageRequest(String accessToken, String environmentIdentifier, String queueName) {
        super(REQUEST_TYPE, accessToken, environmentIdentifier);
        this.queueName = queueName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns this, as setRoutingKey and setSleepDelay do, so all three can be chained after the
     * constructor; setQueueName returns void and cannot be chained.
     */
    public AddQueueMessageRequest setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getRoutingKey() {
        return routingKey;
    }

    public AddQueueMessageRequest setRoutingKey(String routingKey) {
        this.routingKey = routingKey;
        return this;
    }

    public int getSleepDelay() {
        return sleepDelay;
    }

    public AddQueueMessageRequest setSleepDelay(int sleepDelay) {
        this.sleepDelay = sleepDelay;
        return this;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}
