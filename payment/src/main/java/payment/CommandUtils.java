/*
 * Static helpers for tab completion. They filter choices by the last typed argument, build mutable
 * lists of fixed values, and search an argument array ignoring case.
 */
package payment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CommandUtils {

    private CommandUtils() {
    }

    /** Keeps the choices that start with the last argument, case ignored. */
    public static List<String> filterCompletions(String[] args, List<String> choices) {
        // With no arguments the prefix is empty and every choice is kept. A last argument of "Re"
        // keeps "reload" and "refund" but not "ban".
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> result = new ArrayList<>();
        for (String choice : choices) {
            if (choice.toLowerCase().startsWith(last)) result.add(choice);
        }
        return result;
    }

    public static List<String> toList(String... values) {
        // Copies into an ArrayList, so callers can add or remove entries, which a bare
        // Arrays.asList list does not allow.
        return new ArrayList<>(Arrays.asList(values));
    }

    public static List<String> amountChoices() {
        return toList("10", "20", "50", "100", "200", "500");
    }

    public static List<String> smallAmounts() {
        return toList("1", "2", "3", "4", "5");
    }

    public static boolean containsIgnoreCase(String[] args, String value) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}
