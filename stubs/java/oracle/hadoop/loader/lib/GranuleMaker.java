/*
 * Stand-in for the loader library's GranuleMaker, which cannot be had here: decides where a
 * datapump writer starts a new granule, the unit that readers may take on their own.
 */
package oracle.hadoop.loader.lib;

public interface GranuleMaker {
    /**
     * @param granuleBytes bytes of the rows in the current granule
     * @param rowBytes bytes of the next row
     * @return true if the next row starts a new granule
     */
    boolean startsNewGranule(long granuleBytes, long rowBytes);
}
