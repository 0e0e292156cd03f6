/*
 * Feeds GlobalSyncAligner split packs from two simulators, s1 and s2, with timeSlice 2 and
 * maxSteps 4. It checks that times are released only when complete and in time order, with the
 * right next times and continuation flag.
 */
package com.belnonex.assimil.aligner;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.Request;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class GlobalSyncAlignerTest {

    /**
     * Builds one part holding a single Request; total says how many parts the simulator sends for
     * that time.
     */
    static IncomingMessagePack part(String simulator, long time, int total, String mid) {
        IncomingMessagePack pack = new IncomingMessagePack();
        pack.simulator = simulator;
        pack.time = time;
        pack.total = total;
        pack.messages = List.of(new Request(mid, simulator, "o", time, Map.of()));
        return pack;
    }

    @Test
    void alignsSplitPacksOfTwoSimulatorsTimeByTimeUntilMaxSteps() {
        Config config = new Config();
        config.kafka = new Config.KafkaConfigs();
        config.kafka.topics = new Config.TopicConfigs();
        config.kafka.topics.simulators = Map.of("s1", "t1", "s2", "t2");
        config.assimil = new Config.AssimilConfig();
        // timeSlice arrives as the string "2" and still yields a first next time of 2.
        config.assimil.aligner = new Config.AlignerConfig(Map.of("timeSlice", "2"));
        config.assimil.aligner.put("maxSteps", 4);
        GlobalSyncAligner aligner = new GlobalSyncAligner();
        aligner.onInit(config);
        assertEquals(Map.of("s1", 2L, "s2", 2L), aligner.getFirstNextTime());

        List<AlignedMessagePack> aligned = new ArrayList<>();
        List<Long> received = new ArrayList<>();
        // s1 announces two parts for time 2 but sends one, so time 2 stays open, and time 4,
        // though complete, waits behind it.
        aligner.onMessage(List.of(part("s1", 2, 2, "a"), part("s2", 2, 1, "b"), part("s2", 4, 1, "c"),
                part("s1", 4, 1, "d")), (t, m) -> received.add(t), aligned::add);
        assertTrue(aligned.isEmpty());
        // s1's second part completes time 2, so times 2 and 4 are released together.
        aligner.onMessage(List.of(part("s1", 2, 2, "e")), (t, m) -> received.add(t), aligned::add);

        assertEquals(2, aligned.size());
        assertEquals(2, aligned.get(0).time);
        assertEquals(List.of("a", "b", "e"), aligned.get(0).messages.stream().map(m -> m.mid).sorted().toList());
        assertEquals(Map.of("s1", 4L, "s2", 4L), aligned.get(0).nextTime);
        assertTrue(aligned.get(0).hasNext);
        assertEquals(4, aligned.get(1).time);
        assertEquals(List.of("c", "d"), aligned.get(1).messages.stream().map(m -> m.mid).sorted().toList());
        // Time 4 is not below maxSteps 4, so the run ends there.
        assertFalse(aligned.get(1).hasNext);
        assertTrue(received.isEmpty());

        // Time 6 has no s2 part, so nothing is released.
        aligner.onMessage(List.of(part("s1", 6, 1, "f")), (t, m) -> received.add(t), aligned::add);
        assertEquals(2, aligned.size());
    }
}
