package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/**
 * The helper class to register "select" events for Java threads.
 *
 */
public class SelectEvent extends GNINativeObject implements Selectable
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("exa.io2"));
    }

    /**
     * The native part is set up in the constructor, so the event can be fired or cancelled as soon
     * as it exists.
     */
    public SelectEvent()
    {
        init();
    }

    private native void init();

    /** Fire the event successfully.
      * All threads waiting on this event are immediately warned. The method can be used to warn
      * a {@link Selector#select} method that something happened before it selectable conditions are met.
      */
    public native void fire();

    /** Cancel the event.
      * No more threads are warned.
      */
    public native void cancel();
}
