/*
 * A ByteBuffer whose native state is set up entirely by init.
 */
package exa.io2;

public class ExternalBuffer extends ByteBuffer {
    public ExternalBuffer() {
        init();
    }

    private native void init();
}
