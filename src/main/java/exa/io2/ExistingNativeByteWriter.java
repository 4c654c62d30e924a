package exa.io2;

import com.dalvaza.gni.GNI;

public class ExistingNativeByteWriter extends ByteWriter {

	static {System.loadLibrary(GNI.getLibraryName("exa.io2"));}
	/**
	 * Neither finalize nor nativeFinalize releases anything, so the native writer at this address
	 * must outlive this object.
	 */
	public ExistingNativeByteWriter(long existingWriterAddr){
		initNative(existingWriterAddr);
	}
	
	private native void initNative(long existingWriterAddr);
	  
	// Does nothing as the Java object doesn't hold the object
	public void finalize(){}
	// Does nothing as the C++ object is not destroyed
	public void nativeFinalize(){
	}

}
