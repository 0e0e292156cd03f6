/*
 * Gathers pack parts from the configured simulators by time and releases a time as one aligned
 * pack once it is complete, in ascending time order. A time is complete when each simulator has
 * sent a total and its summed part numbers reach that total. A complete later time still waits
 * while an earlier one is pending, because the loop in onMessage only ever polls the first entry.
 * Each released pack names time plus timeSlice as every simulator's next time and continues only
 * while its time is below maxSteps. onInit must run first, since it fills the simulator set and
 * both numbers.
 */
package com.belnonex.assimil.aligner;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advances every simulator by timeSlice once each has delivered all parts of its pack for a time;
 * the messages of that time go out inside the aligned pack.
 */
public class GlobalSyncAligner implements Aligner {
  private static final Logger logger = LoggerFactory.getLogger(GlobalSyncAligner.class);
  @State private Set<String> simulators;
  @State private long maxSteps;
  @State private long timeSlice;

  /** Packs not yet complete, by time. */
  private final TreeMap<Long, Step> steps = new TreeMap<>();

  /**
   * Per-time tally: count sums the part numbers each simulator has sent, total holds the part
   * total it announced, and messages gathers every message of that time.
   */
  private class Step {
    public Map<String, Integer> count = new HashMap<>();
    public Map<String, Integer> total = new HashMap<>();
    public List<Message> messages = new ArrayList<>();

    /**
     * A simulator with no part yet has no total and keeps the step open; with an empty simulator
     * set every step counts as complete.
     */
    public boolean isComplete() {
      return simulators.stream()
          .allMatch(s -> total.containsKey(s) && count.get(s) >= total.get(s));
    }
  }

  @Override
  public void onInit(Config config) {
    simulators = config.getSimulatorNames();
    timeSlice = config.assimil.aligner.getTimeSlice();
    // maxSteps falls back to 1800 when the key is absent; going through Number accepts an Integer
    // or a Long from the map.
    maxSteps = ((Number) config.assimil.aligner.getOrDefault("maxSteps", 1800L)).longValue();
  }

  private Map<String, Long> getNextTime(long currentTime) {
    Map<String, Long> nextTime = new HashMap<>();
    for (String simulator : simulators) {
      // With timeSlice 2, currentTime 4 gives 6 for every simulator.
      nextTime.put(simulator, currentTime + timeSlice);
    }
    return nextTime;
  }

  @Override
  public Map<String, Long> getFirstNextTime() {
    // The first step of every simulator ends at timeSlice, counted from 0.
    return getNextTime(0);
  }

  @Override
  public void onMessage(
      List<IncomingMessagePack> messagePacks,
      BiConsumer<Long, List<Message>> receivedConsumer,
      Consumer<AlignedMessagePack> consumer) {
    for (IncomingMessagePack messagePack : messagePacks) {
      Step step = steps.computeIfAbsent(messagePack.time, t -> new Step());
      step.count.merge(messagePack.simulator, messagePack.number, Integer::sum);
      // The latest part's total replaces any earlier one for the same simulator.
      step.total.put(messagePack.simulator, messagePack.total);
      step.messages.addAll(messagePack.messages);
    }

    // A later time waits for every earlier one to complete.
    while (!steps.isEmpty() && steps.firstEntry().getValue().isComplete()) {
      Map.Entry<Long, Step> e = steps.pollFirstEntry();
      long time = e.getKey();
      logger.debug("aligned {} messages at {}", e.getValue().messages.size(), time);
      // With maxSteps 4, time 2 gives true and time 4 gives false.
      consumer.accept(
          new AlignedMessagePack(time, e.getValue().messages, getNextTime(time), time < maxSteps));
    }
  }
}
