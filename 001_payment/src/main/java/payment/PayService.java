package payment;

/**
 * Contract each payment channel implements.
 */
public interface PayService {

    String createPayment(String orderId, double amount, String subject);
    boolean verifyAmount(String orderId, double expectedAmount, double paidAmount);
    String getChannelName();
}
