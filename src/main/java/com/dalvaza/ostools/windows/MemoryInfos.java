package com.dalvaza.ostools.windows;

/**
 * Memory figures set through the private fields. The setters also let Java code fill an instance.
 */
public class MemoryInfos {

    /**
     * Private fields, accessed by JNI.
     */
    private long swapSize;
    /**
     * Native code reaches these fields by name and long type, so renaming or retyping any of them
     * breaks that access.
     */
    private long swapFree;
    private long physicalSize;
    private long physicalFree;
    private long physicalCachedAndBuffers;
    private long totalVirtualSize;
    private long freeVirtual;

    /**
     * @return the swapSize
     */
    public long getSwapSize() {
        return swapSize;
    }

    /**
     * @param swapSize the swapSize to set
     */
    public void setSwapSize(long swapSize) {
        this.swapSize = swapSize;
    }

    /**
     * @return the swapFree
     */
    public long getSwapFree() {
        return swapFree;
    }

    /**
     * @param swapFree the swapFree to set
     */
    public void setSwapFree(long swapFree) {
        this.swapFree = swapFree;
    }

    /**
     * @return the physicalSize
     */
    public long getPhysicalSize() {
        return physicalSize;
    }

    /**
     * @param physicalSize the physicalSize to set
     */
    public void setPhysicalSize(long physicalSize) {
        this.physicalSize = physicalSize;
    }

    /**
     * @return the physicalFree
     */
    public long getPhysicalFree() {
        return physicalFree;
    }

    /**
     * @param physicalFree the physicalFree to set
     */
    public void setPhysicalFree(long physicalFree) {
        this.physicalFree = physicalFree;
    }

    /**
     * @return the physicalCachedAndBuffers
     */
    public long getPhysicalCachedAndBuffers() {
        return physicalCachedAndBuffers;
    }

    /**
     * @param physicalCachedAndBuffers the physicalCachedAndBuffers to set
     */
    public void setPhysicalCachedAndBuffers(long physicalCachedAndBuffers) {
        this.physicalCachedAndBuffers = physicalCachedAndBuffers;
    }

    /**
     * @return the totalVirtualSize
     */
    public long getTotalVirtualSize() {
        return totalVirtualSize;
    }

    /**
     * @param totalVirtualSize the totalVirtualSize to set
     */
    public void setTotalVirtualSize(long totalVirtualSize) {
        this.totalVirtualSize = totalVirtualSize;
    }

    /**
     * @return the freeVirtual
     */
    public long getFreeVirtual() {
        return freeVirtual;
    }

    /**
     * @param freeVirtual the freeVirtual to set
     */
    public void setFreeVirtual(long freeVirtual) {
        this.freeVirtual = freeVirtual;
    }
}
