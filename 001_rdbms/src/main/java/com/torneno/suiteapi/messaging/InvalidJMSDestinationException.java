package com.torneno.suiteapi.messaging;

/**
 * The messaging broker refused the name of a topic or queue.
 */
public class InvalidJMSDestinationException extends Exception {

  /**
   * Example message: "Invalid JMS destination: orders".
   */
  public InvalidJMSDestinationException(String destinationName, Throwable cause) {
    super("Invalid JMS destination: " + destinationName, cause);
  }
}
