package com.sylatro.examples;

import static com.sylatro.TestSupport.unity;

/** Prints, under a prefix, the UnitySendMessage calls made since the last print. */
final class UnityLines {
    private final String prefix;
    private int printed = 0;

    UnityLines(String prefix) {
        this.prefix = prefix;
    }

    void printNew() {
        for (String message : unity().subList(printed, unity().size())) {
            System.out.println(prefix + " Unity <- " + message);
        }
        printed = unity().size();
    }
}
