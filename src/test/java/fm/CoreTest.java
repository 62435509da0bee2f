package fm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CoreTest {

    static class Pair {
        String name;
        String nested;
        NullableInteger count = new NullableInteger();
    }

    private static Pair readPair(String json) {
        return Serializer.deserializeObject(json, () -> new Pair(), (p, name, valueJson) -> {
            if (name.equals("name")) {
                p.name = Serializer.deserializeString(valueJson);
            } else if (name.equals("nested")) {
                p.nested = valueJson;
            } else if (name.equals("count")) {
                p.count = Serializer.deserializeInteger(valueJson);
            }
        });
    }

    @Test
    public void jsonRoundTripsEscapesUnicodeAndNesting() {
        Pair pair = new Pair();
        pair.name = "a\"b\\c\n\u00e9\u0001";
        String json = Serializer.serializeObject(pair, (p, o) -> {
            o.put("name", Serializer.serializeString(p.name));
            o.put("count", Serializer.serializeInteger(new NullableInteger(7)));
        });
        assertEquals("{\"name\":\"a\\\"b\\\\c\\n\u00e9\\u0001\",\"count\":7}", json);
        Pair back = readPair(json);
        assertEquals(pair.name, back.name);
        assertEquals(7, back.count.getValue());

        // Unknown keys are skipped, nested values come whole, \\u escapes decode.
        Pair other = readPair(" { \"unknown\" : [1, {\"x\": \"]\"}], \"nested\": {\"a\": [1, 2]}, \"name\": \"\\u0041b\" } ");
        assertEquals("Ab", other.name);
        assertEquals("{\"a\": [1, 2]}", other.nested);
        assertFalse(other.count.getHasValue());
    }

    @Test
    public void jsonNullsArraysAndBadInput() {
        assertNull(readPair("null"));
        assertNull(readPair("{\"name\": \"x\""));
        assertEquals("null", Serializer.serializeString(null));
        assertFalse(Serializer.deserializeBoolean("null").getHasValue());
        assertTrue(Serializer.deserializeBoolean("true").getValue());

        String[] strings = new String[] { "a,b", null, "" };
        assertArrayEquals(strings, Serializer.deserializeStringArray(Serializer.serializeStringArray(strings)));

        ArrayList<Pair> pairs = Serializer.deserializeObjectArray("[{\"name\":\"1\"},null,{}]", () -> new Pair(), (p, n, v) -> p.name = Serializer.deserializeString(v));
        assertEquals(3, pairs.size());
        assertEquals("1", pairs.get(0).name);
        assertNull(pairs.get(1));
        assertNull(pairs.get(2).name);
    }

    @Test
    public void byteOrderThroughBuffers() {
        byte[] data = new byte[8];
        NetworkBuffer.writeData32(0x01020304L, data, 0);
        LittleEndianBuffer.writeData32(0x01020304L, data, 4);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 4, 3, 2, 1 }, data);
        assertEquals(0x01020304L, NetworkBuffer.readData32(data, 0));
        assertEquals(0x01020304L, LittleEndianBuffer.readData32(data, 4));

        // Unsigned reads give values above the signed range.
        byte[] high = new byte[] { (byte)0xff, (byte)0xfe, (byte)0xfd, (byte)0xfc };
        assertEquals(0xfffefdfcL, NetworkBuffer.readData32(high, 0));
        assertEquals(0xfffeL, NetworkBuffer.readData16(high, 0));
        assertEquals(0xfcfdfeffL, LittleEndianBuffer.readData32(high, 0));

        ByteCollection buffer = new ByteCollection();
        NetworkBuffer.writeBuffer24(0x123456, buffer);
        NetworkBuffer.writeBuffer64(-2L, buffer);
        assertEquals(0x123456, NetworkBuffer.readBuffer24(buffer, 0));
        assertEquals(-2L, NetworkBuffer.readBuffer64(buffer, 3));
    }

    @Test
    public void multicastAddAndRemove() {
        StringBuilder calls = new StringBuilder();
        SingleAction<String> a = s -> calls.append("a" + s);
        SingleAction<String> b = s -> calls.append("b" + s);
        SingleAction<String> both = Delegate.combine(Delegate.combine(null, a), b);
        both.invoke("1");
        assertEquals("a1b1", calls.toString());

        SingleAction<String> onlyB = Delegate.remove(both, a);
        assertSame(b, onlyB);
        assertNull(Delegate.remove(onlyB, b));
        assertSame(a, Delegate.remove(a, b));

        DoubleAction<String, Integer> d = (s, i) -> calls.append(s + i);
        Delegate.combine(d, d).invoke("x", 2);
        assertTrue(calls.toString().endsWith("x2x2"));
    }

    @Test
    public void timerFiresOnceUnlessStopped() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        CountDownLatch latch = new CountDownLatch(1);
        TimeoutTimer timer = new TimeoutTimer(state -> { fired.incrementAndGet(); latch.countDown(); }, null);
        timer.start(20);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertFalse(timer.stop());

        TimeoutTimer stopped = new TimeoutTimer(state -> fired.incrementAndGet(), null);
        stopped.start(200);
        assertTrue(stopped.stop());
        Thread.sleep(300);
        assertEquals(1, fired.get());
    }
}
