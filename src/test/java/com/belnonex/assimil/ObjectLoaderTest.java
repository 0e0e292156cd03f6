/*
 * Checks how ObjectLoader fills the @Parameter fields of a loaded class from a map and how it
 * builds one object per CSV row. Agent's field defaults show which values were left alone:
 * unparsable, blank, non-annotated and boxed inputs keep them. The CSV test also covers gzip input
 * and a chosen key column, and checks that no file under the temp folder stays open.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.Property;
import com.belnonex.assimil.context.Context;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ObjectLoaderTest {

    public static class Agent implements AssimilatedObject {
        @Parameter int i = -1;
        @Parameter long l = -1;
        @Parameter short s = -1;
        @Parameter float f = -1;
        @Parameter double d = -1;
        @Parameter boolean b;
        @Parameter boolean no = true;
        @Parameter String name = "default";
        @Parameter Long boxed;
        int notAParameter = -1;
        @Property Map<String, Object> all;

        public void onInit(Context context) { }
        public void onTick(Context context) { }
        public void onFinish(Context context) { }
    }

    @Test
    void parametersFollowTheNumberStringBlankAndBooleanRules() throws Exception {
        // Numbers are converted to the field type; 3.9 becomes 3 in an int.
        Map<String, Object> numbers = Map.of("i", 3.9, "l", 4, "s", 5, "f", 1.5, "d", 2, "b", true, "name", "n",
                "boxed", 9, "notAParameter", 1);
        Agent a = ObjectLoader.load(Agent.class.getName(), numbers);
        assertEquals(3, a.i);
        assertEquals(4L, a.l);
        assertEquals(5, a.s);
        assertEquals(1.5f, a.f);
        assertEquals(2.0, a.d);
        assertTrue(a.b);
        assertEquals("n", a.name);
        // The boxed Long parameter stays null even with 9 given.
        assertNull(a.boxed);
        assertEquals(-1, a.notAParameter);
        // @Property receives the very map passed in.
        assertSame(numbers, a.all);

        Agent t = ObjectLoader.load(Agent.class, Map.of("i", "12", "l", "x", "s", " ", "f", "2.5", "d", "1e3",
                "b", "TRUE", "no", "yes"));
        assertEquals(12, t.i);
        // "x" cannot be parsed and " " is blank, so l and s keep -1.
        assertEquals(-1, t.l);
        assertEquals(-1, t.s);
        assertEquals(2.5f, t.f);
        assertEquals(1000.0, t.d);
        assertTrue(t.b);
        // A case-insensitive "true" gives true; "yes" sets no to false.
        assertFalse(t.no);
        assertEquals("default", t.name);
    }

    @Test
    void csvRowsBecomeObjectsKeyedByTheOidColumn(@TempDir Path dir) throws Exception {
        // The comment line is skipped and the next line is the header; x2 has an empty name cell.
        String csv = "# a comment\nid,i,name\nx1,1,first\nx2,2,\n";
        Path plain = dir.resolve("a.csv");
        Files.writeString(plain, csv.replace("id,", "oid,"));
        Path gz = dir.resolve("a.csv.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(csv.getBytes(StandardCharsets.UTF_8));
        }

        Map<String, Agent> loaded = new LinkedHashMap<>();
        // Without a key argument, the oid column names each object; the given i of 7 overrides the
        // row values.
        ObjectLoader.<Agent>fromCSV(Agent.class.getName(), plain.toString(), Map.of("i", "7"), loaded::put);
        assertEquals(2, loaded.size());
        assertEquals(7, loaded.get("x1").i);
        assertEquals("first", loaded.get("x1").name);
        // An empty cell gives an empty string, not the field default.
        assertEquals("", loaded.get("x2").name);
        assertEquals("x2", loaded.get("x2").all.get("oid"));

        Map<String, Agent> zipped = new HashMap<>();
        // The gzip file is read with id as the key column; with no extra parameters, x2 keeps its
        // row value 2.
        ObjectLoader.<Agent>fromCSV(Agent.class.getName(), gz.toString(), "id", Map.of(), zipped::put);
        assertEquals(2, zipped.get("x2").i);

        // A key column that is not in the header throws.
        assertThrows(RuntimeException.class,
                () -> ObjectLoader.<Agent>fromCSV(Agent.class.getName(), gz.toString(), "missing", Map.of(), zipped::put));

        Path real = dir.toRealPath();
        // Linux only: every open descriptor of this process is checked for a link into the temp
        // folder.
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(real);
                } catch (Exception e) {
                    return false;
                }
            }), "a CSV file is still open");
        }
    }
}
