/*
 * Keeps the last N integers in a circular buffer and reports their median from a sorted copy,
 * which leaves the buffer in insertion order.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic;

import java.util.Arrays;

public class Filter {
  private int[] buffer;

  private int[] sortedBuf;
  private int index;

  public Filter(int length) {
    if (length <= 0) throw new IllegalArgumentException();
    this.buffer = new int[length];
    this.sortedBuf = new int[length];
    index = 0;
  }

  public void addValue(int value) {
    buffer[index] = value;
    index = (index + 1) % buffer.length;
  }

  public int getMedianValue() {
    System.arraycopy(buffer, 0, sortedBuf, 0, buffer.length);
    Arrays.sort(sortedBuf);

    int median;
    // An even length averages the two middle values with integer division, so 3 and 6 give 4.
    // Slots never written still hold 0 and count toward the median.
    if (sortedBuf.length % 2 == 0) {
      median = (sortedBuf[sortedBuf.length/2] + sortedBuf[sortedBuf.length/2 - 1])/2;
    } else {
      median = sortedBuf[sortedBuf.length/2];
    }

    return median;
  }
}
