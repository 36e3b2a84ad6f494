/*
 * Mutable record of a key, a string value, an index and start and end offsets. Each field is read
 * and written only through its own getter and setter, with no checks, so callers keep start, end
 * and index consistent.
 */
package com.samsung.sdraw;

final class AbstractIterator$State {
    private int end;
    private String value;
    private String key;
    private int start;
    private int index;

    AbstractIterator$State() {
    }

    final String getKey() {
        return this.key;
    }

    final void setKey(String key) {
        this.key = key;
    }

    final int getIndex() {
        return this.index;
    }

    final void setIndex(int index) {
        this.index = index;
    }

    final int getStart() {
        return this.start;
    }

    final void setStart(int start) {
        this.start = start;
    }

    final int getEnd() {
        return this.end;
    }

    final void setEnd(int end) {
        this.end = end;
    }

    final String getValue() {
        return this.value;
    }

    final void setValue(String value) {
        this.value = value;
    }
}
