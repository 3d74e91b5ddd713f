// Stands in for the SMS gateway behind the taxi app's backend: a text is "sent" by printing it,
// and the last login code sent to each phone can be read back by a test.
package backend;

import java.util.HashMap;
import java.util.Map;

public final class SmsGateway {

    private final Map<String, String> lastCode = new HashMap<>();

    synchronized void sendCode(String phone, String code) {
        lastCode.put(phone, code);
        System.out.println("[sms-gateway] to " + phone + ": Təsdiq kodunuz: " + code);
    }

    /** The last login code texted to this phone, or null when none was sent. */
    public synchronized String lastCode(String phone) {
        return lastCode.get(phone);
    }

    synchronized void clear() {
        lastCode.clear();
    }
}
