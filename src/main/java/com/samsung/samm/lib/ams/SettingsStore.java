package com.samsung.samm.lib.ams;

import java.util.LinkedList;

/**
 * The SettingsStore class implements SAMM settings data as List of SAMM Object.
 * The SettingsStore class provides function for put and get data for setting
 * value from or to document setting list object..
 */
public class SettingsStore {

    /**
     * Created by the first successful put. Getters treat null as empty, and getEntries can return
     * null.
     */
    private LinkedList<Setting> entries = null;

    /**
     * Puts String type setting value.
     * @param key The key of value.
     * @param value The value want to put.
     * @return The boolean value of resutl, if the value is put, the value is
     *         true, if not, the value is false.
     * @see SettingsStore
     */
    public boolean putString(String key, String value) {
        // A null key or value is refused before the list is touched, so a string entry never holds
        // null.
        if (key == null || value == null) {
            return false;
        }

        if (entries == null) {
            entries = new LinkedList<Setting>();
        }

        int cursor = 0;

        // Keys are unique per type only. One key can hold a String and an int at once. A put
        // replaces only the entry of its own type and keeps its position.
        for (Setting item : entries) {
            if ((item instanceof StringSetting) && item.key.equals(key)) {
                // The method returns right after replacing, so the loop never continues over the
                // changed list.
                entries.set(cursor, new StringSetting(key, value));
                return true;
            }
            cursor++;
        }
        // LinkedList.add always returns true, so a non-null key and value are always stored.
        return entries.add(new StringSetting(key, value));
    }

    /**
     * Gets String type setting value.
     * @param key The key of value.
     * @param value The default value want if there is no value stored.
     * @return The String type value which finded..
     * @see SettingsStore
     */
    public String getString(String key, String value) {

        // A null key or an empty store returns the caller's default.
        if (key == null) {
            return value;
        }
        if (entries == null) {
            return value;
        }

        // The first entry matching both type and key wins. Lookup is linear in the number of
        // entries.
        for (Setting item : entries) {
            if ((item instanceof StringSetting) && item.key.equals(key)) {
                return ((StringSetting) item).text;
            }

        }
        return value;
    }

    /**
     * Puts integer type setting value.
     * @param key The key of value.
     * @param value The value want to put.
     * @return The boolean value of result, if the value is put, the result is
     *         true, if not, the result is false.
     * @see SettingsStore
     */
    public boolean putInt(String key, int value) {

        // Any int, including 0, is stored. Only a null key is refused.
        if (key == null) {
            return false;
        }

        if (entries == null) {
            entries = new LinkedList<Setting>();
        }

        int cursor = 0;

        for (Setting item : entries) {
            if ((item instanceof IntSetting) && item.key.equals(key)) {
                entries.set(cursor, new IntSetting(key, value));
                return true;
            }
            cursor++;
        }
        return entries.add(new IntSetting(key, value));
    }

    /**
     * Gets integer type setting value.
     * @param key The key of value.
     * @param value The default value want if there is no value stored.
     * @return The integer type value which finded..
     * @see SettingsStore
     */
    public int getInt(String key, int value) {

        if (key == null) {
            return value;
        }
        if (entries == null) {
            return value;
        }

        for (Setting item : entries) {
            if ((item instanceof IntSetting) && item.key.equals(key)) {
                return ((IntSetting) item).number;
            }

        }
        return value;
    }

    /**
     * Puts boolean type setting value.
     * @param key The key of value.
     * @param flag The value want to put.
     * @return The boolean value of result, if the value is put, the result is
     *         true, if not, the result is false.
     * @see SettingsStore
     */
    public boolean putBoolean(String key, boolean flag) {

        // There is no getter for booleans here. They are read back through getEntries and
        // BooleanSetting.getFlag.
        if (key == null) {
            return false;
        }
        if (entries == null) {
            entries = new LinkedList<Setting>();
        }
        int cursor = 0;

        for (Setting item : entries) {
            if ((item instanceof BooleanSetting) && item.key.equals(key)) {
                entries.set(cursor, new BooleanSetting(key, flag));
                return true;
            }
            cursor++;
        }
        return entries.add(new BooleanSetting(key, flag));
    }

    /**
     * Puts String array type setting value.
     * @param key The key of value.
     * @param values The value want to put.
     * @return The boolean value of resutl, if the value is put, the value is
     *         ture, if not, the value is false.
     * @see SettingsStore
     */
    public boolean putStringArray(String key, String[] values) {

        // Null or empty arrays are refused, so a stored StringArraySetting always has a non-null
        // array.
        if (key == null || values == null || values.length <= 0) {
            return false;
        }

        if (entries == null) {
            entries = new LinkedList<Setting>();
        }

        int cursor = 0;

        for (Setting item : entries) {
            if ((item instanceof StringArraySetting) && item.key.equals(key)) {
                entries.set(cursor, new StringArraySetting(key, values));
                return true;
            }
            cursor++;
        }
        entries.add(new StringArraySetting(key, values));
        return true;
    }

    /**
     * Gets array of string type setting value.
     * @param key The key of value.
     * @param value The default value want if there is no value stored.
     * @return The array of string type value which finded..
     * @see SettingsStore
     */
    public String[] getStringArray(String key, String[] value) {

        if (key == null) {
            return value;
        }
        if (entries == null) {
            return value;
        }

        for (Setting item : entries) {
            if ((item instanceof StringArraySetting) && item.key.equals(key)) {
                // Returns a clone, so callers cannot change the stored array. Null elements are
                // kept.
                return ((StringArraySetting) item).values.clone();
            }

        }
        return value;
    }

    /**
     * Puts byte array type setting value.
     * @param key The key of value.
     * @param bytes The value want to put.
     * @return The boolean value of result, if the value is put, the result is
     *         ture, if not, the result is false.
     * @see SettingsStore
     */
    public boolean putBytes(String key, byte[] bytes) {

        // As with string arrays, null or empty byte arrays are refused.
        if (key == null || bytes == null || bytes.length <= 0) {
            return false;
        }

        if (entries == null) {
            entries = new LinkedList<Setting>();
        }

        int cursor = 0;

        for (Setting item : entries) {
            if ((item instanceof BytesSetting) && item.key.equals(key)) {
                entries.set(cursor, new BytesSetting(key, bytes));
                return true;
            }
            cursor++;
        }
        entries.add(new BytesSetting(key, bytes));
        return true;
    }

    /**
     * Gets list of document setting value which is stored..
     * @return The list of document setting value
     * @see SettingsStore.Setting
     */
    public LinkedList<Setting> getEntries() {
        // Returns the live list, not a copy. Changes made by the caller affect the store.
        return entries;
    }

    /** Setting class of list element */
    public abstract class Setting {
        protected String key = null;

        /**
         * Gets key of document setting value which is stored..
         * @return The key of document setting value
         * @see SettingsStore
         */
        public String getKey() {
            return key;
        }
    }

    /** BooleanSetting class extends from Setting */
    public class BooleanSetting extends Setting {
        private boolean flag;

        /**
         * Constructor of BooleanSetting.
         * @param key The key of boolean value.
         * @param flag The boolean value want to store.
         * @see BooleanSetting
         */
        public BooleanSetting(String key, boolean flag) {
            super();
            this.key = key;
            this.flag = flag;
        }

        /**
         * Gets boolean value which is stored.
         * @return The boolean value of document setting value
         * @see SettingsStore.BooleanSetting
         */
        public boolean getFlag() {
            return this.flag;
        }
    }

    /** IntSetting class extends from Setting */
    public class IntSetting extends Setting {
        private int number;

        /**
         * Constructor of IntSetting.
         * @param key The key of integer value.
         * @param number The integer value want to store.
         * @see IntSetting
         */
        public IntSetting(String key, int number) {
            super();
            this.key = key;
            this.number = number;
        }

        /**
         * Gets integer value which is stored.
         * @return The integer value of document setting value
         * @see SettingsStore.IntSetting
         */
        public int getNumber() {
            return this.number;
        }
    }

    /** StringSetting class extends from Setting */
    public class StringSetting extends Setting {
        private String text;

        /**
         * Constructor of StringSetting.
         * @param key The key of string value.
         * @param text The string value want to store.
         * @see StringSetting
         */
        public StringSetting(String key, String text) {
            super();
            this.key = key;
            this.text = text;
        }

        /**
         * Gets string value which is stored.
         * @return The string value of document setting value
         * @see SettingsStore.StringSetting
         */
        public String getText() {
            return this.text;
        }
    }

    /** StringArraySetting class extends from Setting */
    public class StringArraySetting extends Setting {
        private String[] values;

        /**
         * Constructor of StringArraySetting.
         * @param key The key of array string value.
         * @param values The array string value want to store.
         * @see StringArraySetting
         */
        public StringArraySetting(String key, String[] values) {
            super();

            this.key = key;

            // Copies the caller's array element by element, so later changes to it do not reach
            // the setting. Null or empty input is stored as null.
            if (values != null && values.length > 0) {
                this.values = new String[values.length];

                for (int i = 0; i < values.length; i++) {
                    this.values[i] = values[i];
                }
            } else {
                this.values = null;
            }
        }

        /**
         * Gets array string value which is stored.
         * @return The array string value of document setting value
         * @see SettingsStore.StringArraySetting
         */
        public String[] getValues() {
            // Each call hands out a new copy, or null when nothing is stored.
            if (values != null && values.length > 0) {
                String[] result = new String[values.length];

                for (int i = 0; i < values.length; i++) {
                    result[i] = values[i];
                }

                return result;
            }

            return null;
        }
    }

    /** BytesSetting class extends from Setting */
    public class BytesSetting extends Setting {
        private byte[] bytes;

        /**
         * Constructor of BytesSetting.
         * @param key The key of array byte value.
         * @param bytes The array byte value want to store.
         * @see BytesSetting
         */
        public BytesSetting(String key, byte[] bytes) {
            super();

            this.key = key;

            // Copies the input so later changes to the caller's array do not reach the setting.
            // Null or empty input is stored as null.
            if (bytes != null && bytes.length > 0) {
                this.bytes = new byte[bytes.length];

                System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
            } else {
                this.bytes = null;
            }
        }

        /**
         * Gets array byte value which is stored.
         * @return The array byte value of document setting value
         * @see SettingsStore.BytesSetting
         */
        public byte[] getBytes() {
            if (bytes != null && bytes.length > 0) {
                byte[] result = new byte[bytes.length];

                System.arraycopy(bytes, 0, result, 0, bytes.length);

                return result;
            }

            return null;
        }
    }
}
