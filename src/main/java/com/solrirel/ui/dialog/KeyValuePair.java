package com.solrirel.ui.dialog;

/**
 * A simple key-value pair with a string key and string value.
 */
public class KeyValuePair
{
    private String key;
    private String value;

    /**
     * Both arguments are stored as given; null keys and values are accepted.
     */
    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
