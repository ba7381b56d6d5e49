/*
 * Stand-in for the loader library's MaxSizeGranuleMaker, which cannot be had here: keeps each
 * granule at most the given size, unless a single row is larger.
 */
package oracle.hadoop.loader.lib;

public class MaxSizeGranuleMaker implements GranuleMaker {
    private final long maxGranuleBytes;

    public MaxSizeGranuleMaker(long maxGranuleBytes) {
        this.maxGranuleBytes = maxGranuleBytes;
    }

    @Override
    public boolean startsNewGranule(long granuleBytes, long rowBytes) {
        return granuleBytes > 0 && granuleBytes + rowBytes > maxGranuleBytes;
    }
}
