/*
 * Common contract for a payment channel: create a payment, refund an order and report its name.
 */
package payment;

public interface PayService {

    String createPayment(String playerName, double amount, String orderId);
    boolean refund(String orderId, double refundAmount, double totalAmount);
    String getChannelName();
}
