import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * Billing stand-in for the SMS purchase: no operator is reached and nothing is sent. It answers
 * unpaid: closing the connection fails, so GraphicsHelper.sendSms never reports a purchase.
 * Only a test may set paid.
 */
public class XConnection implements MessageConnection {
    static boolean paid = false;

    public Message newMessage(String type) {
        return new XMessage();
    }

    public Message newMessage(String type, String address) {
        return new XMessage();
    }

    public void send(Message message) throws IOException {
        throw new IOException("not sent");
    }

    public Message receive() throws IOException {
        throw new IOException("nothing to receive");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void close() throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }
}
