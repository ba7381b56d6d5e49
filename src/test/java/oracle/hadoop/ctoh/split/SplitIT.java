/*
 * Checks two parts of the split code without a database. A DBInputSplit that wraps a
 * DBParallelInputSplit must keep its query, bindings and SCN through Hadoop's write and
 * readFields. DBSplitUtil.GroupDivision must split a count of elements into group sizes.
 */
package oracle.hadoop.ctoh.split;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.jupiter.api.Test;

class SplitIT {

    @Test
    void rowAddressSplitKeepsItsScnAndBindingsThroughSerialization() throws Exception {
        String[] bindings = {"(0,0)", "(9,65535)"};
        DataOutputBuffer out = new DataOutputBuffer();
        new DBInputSplit(new DBParallelInputSplit("SELECT 1", bindings, 4242L)).write(out);
        DataInputBuffer in = new DataInputBuffer();
        // getData returns the whole backing array, so the written length bounds what readFields
        // may read.
        in.reset(out.getData(), out.getLength());

        // An empty split, filled only from the bytes.
        DBInputSplit split = new DBInputSplit();
        split.readFields(in);

        assertEquals(4242L, split.getSCN());
        assertEquals("SELECT 1", split.getQuery());
        assertArrayEquals(bindings, split.getBindings());
    }

    @Test
    void groupsSpreadTheRemainderOverTheFirstAndNeverExceedTheElements() {
        // 7 elements in 3 groups: 7/3 is 2 with remainder 1, and the extra element goes to the
        // first group, giving 3,2,2.
        assertEquals(List.of(3, 2, 2), groups(7, 3));
        // More groups than elements gives one group per element and no empty groups.
        assertEquals(List.of(1, 1), groups(2, 5));
        // No elements gives no groups at all.
        assertEquals(List.of(), groups(0, 4));
    }

    private static List<Integer> groups(int elements, int groups) {
        List<Integer> sizes = new ArrayList<>();
        new DBSplitUtil.GroupDivision(elements, groups).forEach(sizes::add);
        return sizes;
    }
}
