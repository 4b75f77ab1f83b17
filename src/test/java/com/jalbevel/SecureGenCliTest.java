/*
 * Drives SecureGenCli.main end to end: put writes a synthetic fingerprint frame to thumb.raw,
 * which the stub sensor reads on capture, and run executes one command and returns what it
 * printed. clean empties the store, frame and template file before each test, so every capturing
 * command needs a put first.
 */
package com.jalbevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs SecureGenCli.main as a user runs the tool, in surefire's working directory under target/
class SecureGenCliTest
{
    private static final Path FINGERS = Path.of("fingers.dat");
    private static final Path FRAME = Path.of("thumb.raw");
    private static final Path TEMPLATE = Path.of("7.sg400");

    @BeforeEach
    void clean() throws IOException
    {
        Files.deleteIfExists(FINGERS);
        Files.deleteIfExists(FRAME);
        Files.deleteIfExists(TEMPLATE);
        // The stub sensor reads this path on each capture; no file means no finger.
        System.setProperty("secugen.image", FRAME.toString());
    }

    @Test
    void enrollStoresEachEmployeeAndListShowsThem() throws Exception
    {
        enroll("1", 1);
        Files.delete(TEMPLATE);
        // Writing the template then fails, yet employee 2 must still be listed.
        Files.createDirectory(TEMPLATE); // the template file can't be written
        enroll("2", 2);

        List<String> listed = run("-list");
        assertTrue(listed.contains("employee :1"));
        assertTrue(listed.contains("employee :2"));
    }

    @Test
    void enrollAddsNothingForAnExistingOrEmptyId() throws Exception
    {
        enroll("1", 1);
        put(2, 0);

        // contains compares whole lines, so this exact text is required.
        assertTrue(run("-enroll", "1").contains("Elplyee already exist"));
        run("-enroll", "");
        // Other -list output is ignored; the empty id must add no record.
        assertEquals(List.of("employee :1"), run("-list").stream().filter(line -> line.startsWith("employee :")).toList());
    }

    @Test
    void verifyNamesTheEnrolledFingerAndNobodyForAnother() throws Exception
    {
        enroll("1", 1);
        enroll("2", 2);

        // Employee 1's finger again, with noise of spread 20 added.
        put(1, 20);
        assertTrue(run("-verify").contains("User id is :1"));
        // Seed 3 was never enrolled; some line must be exactly the prefix, with no id after the
        // colon.
        put(3, 20);
        assertTrue(run("-verify").contains("User id is :"));
    }

    @Test
    void deleteRemovesOnlyThatEmployee() throws Exception
    {
        enroll("1", 1);
        enroll("2", 2);

        run("-delete", "1");
        List<String> listed = run("-list");
        assertFalse(listed.contains("employee :1"));
        assertTrue(listed.contains("employee :2"));
    }

    @Test
    void enrollStoresTheName() throws Exception
    {
        put(1, 0);
        run("-enroll", "1", "-name", "Alice");

        // ISO-8859-1 maps each byte to one char, so the name's ASCII bytes can be found in the
        // serialized file.
        assertTrue(new String(Files.readAllBytes(FINGERS), StandardCharsets.ISO_8859_1).contains("Alice"));
    }

    @Test
    void captureFailsAfterTheTimeoutWithNoFingerOnTheSensor() throws Exception
    {
        enroll("1", 1);
        Files.delete(FRAME);

        long start = System.nanoTime();
        assertThrows(IOException.class, () -> run("-t", "300", "-verify"));
        // Fails unless -t cuts the wait to about 300 ms; the enroll that also times out must add
        // no record.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertThrows(IOException.class, () -> run("-t", "300", "-enroll", "2"));
        assertFalse(run("-list").contains("employee :2"));
    }

    @Test
    void fingersFileWithAClassTheFilterRefusesIsNotRead() throws Exception
    {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(FINGERS)))
        {
            out.writeObject(new HashMap<String, String>());
        }

        // An ObjectInputStream filter rejection surfaces as InvalidClassException.
        assertThrows(InvalidClassException.class, () -> SecureGenCli.main(new String[] {"-list"}));
    }

    private static void enroll(String id, long finger) throws Exception
    {
        put(finger, 0);
        run("-enroll", id);
    }

    // Puts a finger on the sensor: ridges about 9 px apart that bend around a dozen points drawn from seed
    // (each point makes a minutia), with Gaussian noise of the given spread on top
    private static void put(long seed, double noise) throws IOException
    {
        // All draws come from this generator; the points and angle are drawn first, so they depend
        // only on the seed.
        Random random = new Random(seed);
        double[] xs = new double[12];
        double[] ys = new double[12];
        double[] turns = new double[12];
        for (int i = 0; i < 12; i++)
        {
            // Points stay at least 30 px inside the 260 x 300 frame: x 30..229, y 30..269.
            xs[i] = 30 + random.nextInt(200);
            ys[i] = 30 + random.nextInt(240);
            turns[i] = random.nextBoolean() ? 1 : -1;
        }
        double angle = random.nextDouble() * Math.PI;
        // 78000 bytes, matching the stub's WIDTH x HEIGHT.
        byte[] frame = new byte[260 * 300];
        for (int y = 0; y < 300; y++)
        {
            for (int x = 0; x < 260; x++)
            {
                // Straight ridges 9 px apart across angle; each atan2 term winds the phase a full
                // turn around its point, ending or splitting a ridge there.
                double phase = 2 * Math.PI * (x * Math.cos(angle) + y * Math.sin(angle)) / 9;
                for (int i = 0; i < 12; i++)
                {
                    phase += turns[i] * Math.atan2(y - ys[i], x - xs[i]);
                }
                // Ridges span 28..228 before noise; clamping keeps noisy values in 0..255.
                double pixel = 128 + 100 * Math.cos(phase) + noise * random.nextGaussian();
                frame[y * 260 + x] = (byte) Math.max(0, Math.min(255, Math.round(pixel)));
            }
        }
        Files.write(FRAME, frame);
    }

    // The lines that main prints
    private static List<String> run(String... args) throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            SecureGenCli.main(args);
        }
        finally
        {
            // Restored even when main throws, as in the timeout and filter tests.
            System.setOut(console);
        }
        return out.toString().lines().toList();
    }
}
