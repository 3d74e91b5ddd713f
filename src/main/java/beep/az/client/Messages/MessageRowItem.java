/*
 * Holds one chat row as three mutable strings: the sender tag, the sender detail and the message
 * text. The chat screen's adapter picks the bubble side from the sender alone, and toString prints
 * all three fields inside brackets.
 */
package beep.az.client.Messages;

public class MessageRowItem {

    private String senderDetail, message, sender;

    public MessageRowItem(String senderDetail, String message, String sender) {
        this.senderDetail = senderDetail;
        this.message = message;
        this.sender = sender;
    }

    public String get_senderDetail(){
        return senderDetail;
    }

    public void set_senderDetail(String senderDetail) {
        this.senderDetail = senderDetail;
    }

    public String get_message(){
        return message;
    }

    public void set_message(String message) {
        this.message = message;
    }

    public String get_sender(){
        return sender;
    }

    public void set_sender(String sender) {
        this.sender = sender;
    }

    @Override
    public String toString() {
        // For example, sender "taxi", detail "taxi" and message "hi" print as [senderDetail=taxi,
        // message=hi, sender=taxi].
        return "[senderDetail=" + senderDetail + ", message=" + message + ", sender=" + sender + "]";
    }
}
