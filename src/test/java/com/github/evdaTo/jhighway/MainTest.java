/*
 * Runs Main with standard output captured and checks that its last printed line is the list of 0
 * to 99.
 */
package com.github.evdaTo.jhighway;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class MainTest {

    @Test
    void lastLinePrintedIsTheListZeroToNinetyNine() throws Exception {
        // Kept so that the finally block restores output for later tests even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(IntStream.range(0, 100).boxed().toList().toString(), lines[lines.length - 1]);
    }
}
