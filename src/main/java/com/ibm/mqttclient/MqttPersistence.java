/*
 * Caller-supplied store for in-flight messages, opened with a client id and connection string and
 * reset or closed as a whole. Sent and received messages are kept apart: each side is added by
 * whole record, deleted by message id alone and read back as one array. The client hands back
 * through the two invalid...Restored methods the restored records that it cannot use. Every method
 * reports a failure as MqttPersistenceException.
 */
package com.ibm.mqttclient;

/**
 * Implemented by the caller to keep messages in flight across restarts; handed to the factory as
 * parameter "persistence".
 */
public interface MqttPersistence {
  public void open(String clientId, String connection) throws MqttPersistenceException;
  public void reset() throws MqttPersistenceException;
  public void close() throws MqttPersistenceException;
  public void addSentMessage(MqttPersistentData message) throws MqttPersistenceException;
  public void updateSentMessage(MqttPersistentData message) throws MqttPersistenceException;
  public void deleteSentMessage(int msgId) throws MqttPersistenceException;
  public void addReceivedMessage(MqttPersistentData message) throws MqttPersistenceException;
  public void deleteReceivedMessage(int msgId) throws MqttPersistenceException;
  public MqttPersistentData[] getAllSentMessages() throws MqttPersistenceException;
  public MqttPersistentData[] getAllReceivedMessages() throws MqttPersistenceException;
  public void invalidSentMessageRestored(MqttPersistentData message) throws MqttPersistenceException;
  public void invalidReceivedMessageRestored(MqttPersistentData message) throws MqttPersistenceException;
}
