package payment;

/**
 * Contract each payment channel implements.
 */
public interface PayService {

    String createPayment(String orderId, double amount, String subject);
    boolean refund(String orderId, double refundAmount, double totalAmount);
    String getChannelName();
}
