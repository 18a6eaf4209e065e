package coldfusion.rds;

import java.io.IOException;

/**
 * Example: resolves each path given on the command line through {@link RdsFileSecurity} and prints
 * the canonical file or the text of the refusal.
 */
public final class RdsPathCheck {

    private RdsPathCheck() {
    }

    public static void main(String[] args) {
        for (String path : args) {
            try {
                System.out.println(path + " -> " + RdsFileSecurity.resolveCanonical(path));
            } catch (IOException e) {
                System.out.println(path + " -> " + e.getMessage());
            }
        }
    }
}
