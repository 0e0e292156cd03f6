/*
 * Aligner that moves every simulator forward by the same fixed step. onInit must run first, since
 * it reads the simulator names and step settings and creates receiving state for each simulator.
 * onMessage adds up pack counts per simulator and forwards each simulator's collected messages to
 * receivedConsumer. Once enough packs are complete it emits an aligned pack with next time time +
 * stepLength for all simulators and a flag that stays true while time is below maxSteps.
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
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleAligner implements Aligner {
  private static final Logger logger = LoggerFactory.getLogger(SimpleAligner.class);
  @State private Set<String> simulators;
  @State private long maxSteps;
  @State private long stepLength;

  private List<List<Message>> messageBuffer;
  private Map<String, ReceivingState> receivingState;

  /**
   * count sums the number of messages across packs until it equals the pack total, and messages
   * holds what arrived in the current call.
   */
  private class ReceivingState {
    public int count = 0;
    public List<Message> messages = new ArrayList<>();
  }

  /**
   * Completed packs since the last aligned pack. Each completion counts, so two completions from
   * one simulator add two.
   */
  private int received;

  @Override
  public void onInit(Config config) {
    simulators = config.getSimulatorNames();
    try {
      // Defaults are stepLength 1 and maxSteps 1800; a non-numeric value stops the start.
      stepLength = ((Number) config.assimil.aligner.getOrDefault("stepLength", 1L)).longValue();
      maxSteps = ((Number) config.assimil.aligner.getOrDefault("maxSteps", 1800L)).longValue();
    } catch (Exception e) {
      throw new RuntimeException("stepLength and maxSteps must be numbers", e);
    }
    messageBuffer = new ArrayList<>();
    receivingState =
        simulators.stream().collect(Collectors.toMap(s -> s, s -> new ReceivingState()));
  }

  /**
   * With stepLength 1 and currentTime 5, every simulator gets 6.
   */
  private Map<String, Long> getNextTime(long currentTime) {
    Map<String, Long> nextTime = new HashMap<>();

    for (String simulator : simulators) {
      nextTime.put(simulator, currentTime + stepLength);
    }
    return nextTime;
  }

  @Override
  public Map<String, Long> getFirstNextTime() {
    return getNextTime(0);
  }

  @Override
  public void onMessage(
      List<IncomingMessagePack> messagePacks,
      BiConsumer<Long, List<Message>> receivedConsumer,
      Consumer<AlignedMessagePack> consumer) {
    if (messagePacks.isEmpty()) {
      return;
    }
    // The arrival of messagePacks is assumed time by time.
    long time = messagePacks.get(0).time;

    logger.debug("receive {} messages", messagePacks.size());

    for (IncomingMessagePack messagePack : messagePacks) {
      // A pack from a simulator missing from the config finds no state here, and the call fails
      // with a NullPointerException.
      ReceivingState state = receivingState.get(messagePack.simulator);
      state.count += messagePack.number;
      // For packs with number 2 and then 3 and total 5, the second pack completes the set and
      // resets count for the next one.
      if (state.count == messagePack.total) {
        received++;
        state.count = 0;
        logger.debug(
            "received {} messages from {} at {}",
            messagePack.total,
            messagePack.simulator,
            messagePack.time);
      }
      state.messages.addAll(messagePack.messages);
    }

    for (ReceivingState state : receivingState.values()) {
      if (state.messages.isEmpty()) {
        continue;
      }
      receivedConsumer.accept(time, state.messages);
      // The list is cleared right after the call, so a consumer that keeps a reference later sees
      // it empty and must copy it.
      state.messages.clear();
    }

    // With maxSteps 1800, time 1799 emits the flag true and time 1800 emits false; the aligned
    // pack's message list is always empty.
    if (received >= simulators.size()) {
      consumer.accept(
          new AlignedMessagePack(
              time, new ArrayList<>(), getNextTime(time), time < maxSteps));
      received = 0;
    }
  }
}
