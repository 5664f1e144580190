package app.collections;

import java.util.AbstractList;

/**
 * The constants of an enum as a read-only list in declaration order (the enums keep it as their
 * entries list).
 */
public final class EnumLookups {

    private EnumLookups() {
    }

    public static ExtendedList entriesOf(Enum<?>[] values) {
        return new EnumEntryList(values);
    }

    @SuppressWarnings("rawtypes")
    private static final class EnumEntryList extends AbstractList implements ExtendedList {
        private final Enum<?>[] values;

        EnumEntryList(Enum<?>[] values) {
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public int size() {
            return values.length;
        }
    }
}
