package com.belnonex.assimil;

import com.belnonex.assimil.context.Context;

/**
 * This is an interface for matured intelligent objects to be assimilated in the whole simulation.<br>
 * Implement this interface to put a simple or a composite object into a simulation as an "assimilated" component.
 */
public interface AssimilatedObject {

    /**
     * This method is called by the Assimil during initialization, which is the first interface method after the instantiation of the object.<br>
     * Do all the necessary initialization of the object such as snapshot loading and memory allocation for the internal state.
     *
     * @param context a Context to do time and message handling
     */
    void onInit(Context context);

    /**
     * You have to implement here how one single transition of the object is performed<br>
     * "time" given by context.getCurrentTime() is the current simulation time in which this transition is to be performed.<br>
     * Within onTick, you can obtain all necessary times regarding the time flow:<br>
     * <ul>
     * <li> current simulation time: context.getCurrentTime()</li>
     * <li> next schedule time: context.getNextTime()</li>
     * <li> last schedule time: context.getLastTime()</li>
     * </ul><br>
     * In order to register the time of next transition, call context.setNextTime() anywhere in onTick.<br>
     * If you are to realize a time-driven simulation, you may calculate the next schedule time in onTick by yourself,
     * in which case you do not care about the call to context.getLastTime because the outside aligner will always call onTick as scheduled.<br>
     * If you are to realize an event-driven simulation instead, you are first expected to call context.getLastTime here to obtain the last schedule time
     * and dig the message queue by context.getMessage. If there remain messages after you dig the queue again and again, you have to call context.setNextTime to register
     * the time of next transition, or if all messages are consumed you are expected to call context.setPhaseToWait to set the object in a waiting state.<br>
     *
     * @param context a Context to do time and message handling
     */
    void onTick(Context context);

    /**
     * Defaults to always active and enabled; override to drop the object at load time (isEnabled)
     * or per time step.
     */
    default boolean isActive(long time) {
        return true;
    }

    default boolean isEnabled(Config config) {
        return true;
    }
    /**
     * Called once when the run ends, before the final metrics are published.
     */
    void onFinish(Context context);
}
