/*
 * Contract for a component that gathers message packs from simulators and decides when a time step
 * is complete, emitting aligned packs that carry each simulator's next time.
 */
package com.belnonex.assimil.aligner;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface Aligner {
  void onInit(Config config);

  /**
   * Next time per simulator name for the first step.
   */
  Map<String, Long> getFirstNextTime();

  /**
   * receivedConsumer gets the arriving messages, and consumer gets an aligned pack once a step is
   * complete.
   */
  void onMessage(
      List<IncomingMessagePack> messagePacks,
      BiConsumer<Long, List<Message>> receivedConsumer,
      Consumer<AlignedMessagePack> consumer);
}
