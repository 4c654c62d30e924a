/*
 * Parses a tag-prefixed binary stream as a push parser that reports each field through overridable
 * callbacks whose default bodies do nothing. parse reads the field list of the top-level object
 * until a zero coded tag. Each field is dispatched on the type code held in its tag. Nested
 * objects and object arrays recurse through parseObject, so Begin and End callbacks arrive in
 * properly nested pairs. Array payloads are staged in buffers the reader keeps and clears for
 * every array field, rather than in fresh arrays.
 */
package com.dalvaza.flea;

import com.dalvaza.util.ByteArrayList;
import com.dalvaza.util.LongArrayList;

import java.io.IOException;

public class FleaxReader {
    /**
     * Created on the first string array and then reused, so each onStringArrayElement call
     * receives the same builder reset to the current string.
     */
    private StringBuilder builder;
    private ByteArrayList byteBuffer;
    private LongArrayList numBuffer;
    private FleaInputStream is;

    public FleaxReader(FleaInputStream is) {
        this.is = is;
        byteBuffer = new ByteArrayList();
        numBuffer = new LongArrayList();
    }

    public void onNewField() {

    }

    public void onNewFieldRead(int codedTag) {

    }

    public void onNumerical(int tag, long value) {

    }

    public void onNumericalArray(int tag, long buf[]) {

    }

    public void onByteArray(int tag, byte buf[], int len) {

    }

    public void onStringArrayBegin(int tag, int nbElems) {

    }

    public void onStringArrayElement(StringBuilder buf) {

    }

    public void onObjectBegin(int tag) {

    }

    public void onObjectEnd(int tag) {

    }

    public void onObjectArrayBegin(int tag, int nbElems) {

    }

    public void onObjectArrayElementBegin() {

    }

    public void onObjectArrayElementEnd() {

    }

    public void onObjectArrayEnd(int tag) {

    }

    public void onEnd() {

    }

    /**
     * For example, codedTag 53 gives typeLen 53 & 15 = 5 and tag 53 >> 4 = 3.
     */
    private void parseField(int codedTag) throws IOException {
        // The low 4 bits hold the type/length code, the remaining bits the tag
        byte typeLen = (byte)(codedTag & 15);
        int tag = (codedTag >> 4);

        switch (FleaTypeLen.fromPosition(typeLen)) {
        case Ref:
            long value = is.readRef64();
            onNumerical(tag, value);
            break;
        case SignedRef:
            value = is.readSignedRef64();
            onNumerical(tag, value);
            break;
        case Byte:
            // A single raw byte is reported as a plain numeric value.
            int b = is.readExact();
            onNumerical(tag, b);
            break;
        case F32:
            // The little-endian bits are passed on as an integer, not converted to a
            // floating-point value; the int is sign-extended when it widens to long.
            int i = is.readLE32();
            onNumerical(tag, i);
            break;
        case F64:
            long l = is.readLE64();
            onNumerical(tag, l);
            break;
        case UByteArray:
            int nbElems = is.readRef32();
            byteBuffer.clear();
            // Capacity is grown before readExact writes nbElems bytes into the backing array at
            // offset 0.
            byteBuffer.ensureExactCapacity(nbElems);
            is.readExact(byteBuffer.getElts(), 0, nbElems);
            onByteArray(tag, byteBuffer.getElts(), nbElems);
            break;
        case RefArray:
            nbElems = is.readRef32();
            numBuffer.clear();
            numBuffer.ensureExactCapacity(nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                numBuffer.add(is.readRef64());
            }
            onNumericalArray(tag, numBuffer.getElts());
            break;
        case SignedRefArray:
            nbElems = is.readRef32();
            numBuffer.clear();
            numBuffer.ensureExactCapacity(nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                numBuffer.add(is.readSignedRef64());
            }
            onNumericalArray(tag, numBuffer.getElts());
            break;
        case StringArray:
            nbElems = is.readRef32();
            if (builder == null) builder = new StringBuilder();
            onStringArrayBegin(tag, nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                int len = is.readRef32();
                byteBuffer.clear();
                byteBuffer.ensureExactCapacity(len);
                is.readExact(byteBuffer.getElts(), 0, len);
                builder.setLength(0);
                // The builder is cleared first, so the callback sees only this element's UTF-8
                // decoded text.
                builder.append(new String(byteBuffer.getElts(), 0, len, "UTF8"));
                onStringArrayElement(builder);
            }
            break;
        case Object:
            // An object field has no length prefix; parseObject consumes its fields up to their
            // zero tag, and only then is onObjectEnd fired.
            onObjectBegin(tag);
            parseObject();
            onObjectEnd(tag);
            break;
        case ObjectArray:
            // Each of the nbElems elements is a complete zero-terminated field list, wrapped in
            // its own element Begin and End callbacks.
            nbElems = is.readRef32();
            onObjectArrayBegin(tag, nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                onObjectArrayElementBegin();
                parseObject();
                onObjectArrayElementEnd();
            }
            onObjectArrayEnd(tag);
            break;
        case F32Array:
            nbElems = is.readRef32();
            numBuffer.clear();
            numBuffer.ensureExactCapacity(nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                numBuffer.add(is.readLE32());
            }
            onNumericalArray(tag, numBuffer.getElts());
            break;
        case F64Array:
            nbElems = is.readRef32();
            numBuffer.clear();
            numBuffer.ensureExactCapacity(nbElems);
            for (int i2 = 0; i2 < nbElems; i2++) {
                numBuffer.add(is.readLE64());
            }
            onNumericalArray(tag, numBuffer.getElts());
            break;
        }
    }

    /**
     * onNewField fires before each tag is read and onNewFieldRead after it, including for the
     * terminating zero tag.
     */
    private void parseObject() throws IOException {
        while (true) {
            onNewField();
            int codedTag = is.readCodedTag();
            onNewFieldRead(codedTag);
            // A zero tag ends the current object and is never passed to parseField.
            if (codedTag == 0) break;
            else
                parseField(codedTag);
        }
    }

    /**
     * The whole stream is treated as one object's field list, and onEnd follows its terminating
     * zero tag.
     */
    public void parse() throws IOException {
        parseObject();
        onEnd();
    }
}
