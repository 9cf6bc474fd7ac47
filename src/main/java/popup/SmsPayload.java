/*
 * Collects one day's confirmation messages as three parallel lists, filled in step by add so that
 * one index gives a recipient's name, number and text. The getters hand out the lists themselves
 * rather than copies, ready to be put into an intent as string-list extras.
 */
package popup;

import java.util.ArrayList;

/**
 * The messages of one day's confirmation, one per recipient: the customers' names, their mobile
 * numbers and the text each gets. The lists go to the companion SMS service as extras.
 */
public class SmsPayload {

    /**
     * The three lists always have the same length; only add changes them here, and it appends to
     * all three together.
     */
    private final ArrayList<String> contactNames = new ArrayList<String>();
    private final ArrayList<String> numbers = new ArrayList<String>();
    private final ArrayList<String> messages = new ArrayList<String>();

    public void add(String contactName, String number, String message) {
        contactNames.add(contactName);
        numbers.add(number);
        messages.add(message);
    }

    public ArrayList<String> getContactNames() {
        return contactNames;
    }

    /** The recipients' numbers. */
    public ArrayList<String> getNumbers() {
        return numbers;
    }

    public ArrayList<String> getMessages() {
        return messages;
    }
}
