/**
 * Billing stand-in for the premium-SMS service, which can't be had here.
 * It sends nothing: it keeps what prepare() was given and answers unpaid.
 * Only a test's own call to answerSent(true) makes send() report that the message went.
 */
public class SmsSender {

    private static SmsSender instance;
    private boolean sent;
    public String number;
    public String content;

    public static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    public void answerSent(boolean value) {
        sent = value;
    }

    public void prepare(String number, String content) {
        this.number = number;
        this.content = content;
    }

    public boolean send() {
        return sent && number != null;
    }
}
