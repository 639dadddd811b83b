package se.valtatix.api.internal.entity;

/**
 * Stand-in for the key of an extension entity in the maker's API library, which can't be had here.
 */
public class ExtensionEntityKey {
    private final String mKey;

    public ExtensionEntityKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
