package com.zallevia.jsql;

/**
 * A byte array together with a count.
 */

class RawData {
  /**
   * The count is stored apart from data.length, so the two need not match.
   */
  int count;
  byte[] data;
}
