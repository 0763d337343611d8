import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * Text message of the billing stand-in (see XConnection): it only holds its text and address.
 */
public class XMessage implements TextMessage {
    private String text;
    private String address;

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return null;
    }
}
