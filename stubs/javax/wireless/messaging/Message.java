/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves:
 * only the members that the calculator and the SMS stand-in call.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
