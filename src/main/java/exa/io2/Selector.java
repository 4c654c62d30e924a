package exa.io2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The helper class to dynamic "select" events for Java threads.
 */
public class Selector
{
    private boolean exited;
    private ArrayList<Selectable> channels;
    /**
     * This event is always put at index 0 of the array given to the native select, so add, remove
     * and exit can wake a select() that is blocked on an older list of channels.
     */
    private SelectEvent interruptEvent; // Interrupt the blocking select()

    public Selector(Collection<? extends Selectable> channels)
    {
        this.channels = new ArrayList<Selectable>(channels);
        interruptEvent = new SelectEvent();
    }

    public Selector(Selectable[] channels)
    {
        this();
        for (Selectable s: channels) this.channels.add(s);
        interruptEvent = new SelectEvent();
    }

    public Selector()
    {
        channels = new ArrayList<Selectable>();
        interruptEvent = new SelectEvent();
    }

    /**
     * Every mutator fires interruptEvent after changing channels, so a blocked select() wakes and
     * rebuilds its array with the new list.
     */
    public synchronized void add(Selectable channel)
    {
        channels.add(channel);
        // Interrupt select();
        interruptEvent.fire();
    }

    public synchronized void add(Selectable[] channels)
    {
        for (Selectable s: channels) this.channels.add(s);
        // Interrupt select();
        interruptEvent.fire();
    }

    public synchronized void add(Collection<? extends Selectable> channels)
    {
        this.channels.addAll(channels);
        // Interrupt select();
        interruptEvent.fire();
    }

    public synchronized void remove(Selectable channel)
    {
        // Matches by identity, not equals, and removes only the first occurrence. Nothing is fired
        // when the channel is not found.
        for (int i = 0; i < channels.size();  i++)
        {
            if (channels.get(i) == channel)
            {
                channels.remove(i);
                // Interrupt select();
                interruptEvent.fire();
                return;
            }
        }
    }

    /**
     * Cancel the selector actions, force select() to exit and be able to exit gracefully from a thread.
     */
    public synchronized Selectable[] exit()
    {
        // The snapshot is taken before clearing so the caller gets back the channels still
        // registered. exited is never reset, so every later select() returns null at once.
        Selectable[] objs = channels.toArray(new Selectable[0]);
        exited = true;
        channels.clear();
        // Interrupt select();
        interruptEvent.fire();
        return objs;
    }

    /**
     * Wait for the selected Selectables to be ready.
     * @param waitMillis how many milliseconds before the selector stops waiting.
     *          Use -1 to wait indefinitely and 0 to be non-blocking.
     * @param removeSelected if the returned value is removed from the list of objects
     *               for this selector. Otherwise the returned object stays
     *               in the list of Selectables.
     * @return the first Selectable which changed status after a call to select build
     *         with proper Events, or null if no Selectables were found after the specified time.
     */
    public Selectable select(int waitMillis, boolean removeSelected)
    {
        long start = System.currentTimeMillis();
        while (true)
        {
            Selectable[] elements = null;

            // The array is built under the lock, but the native wait runs outside it. Other
            // threads can therefore add, remove or exit while one thread waits.
            synchronized (this)
            {
                // Check for exit()
                if (exited) return null;

                // Preparation, create an array of selectables containing all channels to be watched
                // and the internal selector interrupt event.
                elements = new Selectable[channels.size() + 1];
                elements[0] = interruptEvent;
                int i = 1;
                for (Selectable s : channels) {
                    elements[i++] = s;
                }
            }

            // The actual select
            Selectable selected = select(elements, waitMillis);
            if (selected == null) return null; // Timeout expired

            synchronized (this)
            {
                // Resets the fired interrupt so the next round does not return on the same fire.
                if (selected == interruptEvent) interruptEvent.cancel(); // Reset the event
                if (exited) return null; // Check for broadcast call to exit()
                // The channel may have been removed while this thread waited. If it is no longer
                // in channels, nothing is returned and the loop waits again.
                if (selected != interruptEvent) {
                    // Compute the position in the list, remove() can also be used during a select.
                    for (int i = 0; i < channels.size(); i++) {
                        if (channels.get(i) == selected) {
                            // Removing and re-adding moves the channel to the end of the list. The
                            // static select returns the lowest ready index, so the other channels
                            // are checked before it next time.
                            channels.remove(i);
                            // We got something, rearm
                            if (!removeSelected) channels.add(selected);
                            return selected;
                        }
                    }
                }
            }

            // Continue waiting, updating the real waitMillis value, we might have waited beyond this limit
            // because we handled the interruptEvent or invalid positions in channels.
            long end = System.currentTimeMillis();
            // A negative waitMillis means wait forever, and the budget is never reduced. For
            // example, with 500 ms and a round that ends after 200 ms, the next round waits 300
            // ms. A round that overruns the rest of the budget returns null.
            if (waitMillis >= 0) {
                if (waitMillis < (end - start)) return null; // We waited too much.
                waitMillis -= (end - start);
                start = end;
            }
        }
    }

    /** The returned object stays in the list of Selectables. */
    public Selectable select(int waitMillis) {
        return select(waitMillis, false);
    }

    /** Wait indefinitely for a Selectable to be ready. */
    public Selectable select(boolean removeSelected) {
        return select(-1, removeSelected);
    }

    /** Wait indefinitely for a Selectable to be ready. The returned object
      * stays in the list of Selectables. */
    public Selectable select() {
        return select(-1, false);
    }

    /**
     * Wait for the first of the selected Selectables to be ready.
     * @param channels the array of objects. If you have additional objects or events to watch,
     *                 use a wrapping implementation of Selectable or SelectEvent
     * @param status should have the same dimension as channels
     * @return The number of Selectables in the array, which are ready
     */
    public static native int select(Selectable[] channels, int[] status, int waitMillis);

    /**
     * Wait indefinitely for the selected Selectables to be ready.
     * @param channels the array of objects. If you have additional objects or events to watch,
     *                 use a wrapping implementation of Selectable or SelectEvent
     * @param status should have the same dimension as channels
     * @return The number of Selectables in the array, which are ready
     */
    public static int select(Selectable[] channels, int[] status) {
        return select(channels, status, -1);
    }

    /**
     * Wait for the first of the selected Selectables to be ready.
     * @param channels the array of objects. If you have additional objects or events to watch,
     *                 use a wrapping implementation of Selectable or SelectEvent
     * @param waitMillis how many milliseconds before the selector stops waiting.
     *                   Use -1 to wait indefinitely and 0 to be non-blocking.
     * @return the first in the array, which is ready
     */
    public static Selectable select(Selectable[] channels, int waitMillis)
    {
        int[] status = new int[channels.length];
        // The native call marks ready entries with a nonzero status and returns how many there
        // are.
        int nb = select(channels, status, waitMillis);

        // Return null if no object is ready
        if (nb == 0) return null;

        // Array order sets the priority: the lowest index with a nonzero status wins.
        for (int i = 0; i < status.length; i++) {
            if (status[i] != 0) return channels[i];
        }
        return null;
    }

    /**
     * Wait indefinitely for the first of the selected Selectables to be ready.
     * @param channels the array of objects. If you have additional objects or events to watch,
     *                 use a wrapping implementation of Selectable or SelectEvent
     * @return the first in the array, which is ready
     */
    public static Selectable select(Selectable[] channels) {
        return select(channels, -1);
    }
}
