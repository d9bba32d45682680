/*
 * Holds the in-memory visualizer model: a composition is an ordered list of groups, and each group
 * is an ordered list of named elements. Groups and elements both carry int properties by key. Both
 * lists are filled by index through setOrAppend, which replaces an existing slot or appends, and
 * they accept null entries.
 */
package com.lanrera.avee.comp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Visualizer {

    /**
     * Int properties by key, such as "_id".
     */
    public static class Properties {
        private final Map<String, Integer> ints = new HashMap<>();

        /**
         * A missing key returns fallback, so getInt("_id", 0) on an element without an id gives 0.
         */
        public int getInt(String key, int fallback) {
            Integer value = ints.get(key);
            return value != null ? value : fallback;
        }

        public void setInt(String key, int value) {
            ints.put(key, value);
        }
    }

    public static class VisualizerElement extends Properties {
        private final String name;

        public VisualizerElement(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class VisualizerGroup extends Properties {
        private final List<VisualizerElement> elements = new ArrayList<>();

        public int size() {
            return elements.size();
        }

        public VisualizerElement getElement(int i) {
            return elements.get(i);
        }

        /**
         * Sets element i, or appends it when i is the size.
         */
        public void setElement(int i, VisualizerElement e) {
            setOrAppend(elements, i, e);
        }

        public void reset() {
            elements.clear();
        }
    }

    public static class VisualizerComposition {
        private final List<VisualizerGroup> groups = new ArrayList<>();

        public int size() {
            return groups.size();
        }

        public VisualizerGroup getGroup(int i) {
            return groups.get(i);
        }

        /**
         * Sets group i, or appends it when i is the size.
         */
        public void setGroup(int i, VisualizerGroup g) {
            setOrAppend(groups, i, g);
        }

        public void clear() {
            groups.clear();
        }
    }

    /**
     * Any i at or past the size appends at the end, not at i: with size 2, i = 5 lands at index 2.
     * A negative i reaches list.set and throws IndexOutOfBoundsException.
     */
    private static <T> void setOrAppend(List<T> list, int i, T value) {
        if (i < list.size()) {
            list.set(i, value);
        } else {
            list.add(value);
        }
    }
}
