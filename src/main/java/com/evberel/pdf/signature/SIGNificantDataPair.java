/*
 * A generic key/value Map.Entry that can be serialized. writeObject and readObject store the key
 * and then the value, in the same order. Two pairs are equal only when both keys and both values
 * are non-null, of the same runtime class and equal by equals. hashCode XORs the parts' hashes,
 * and toString prints each part's class and value.
 */
package com.evberel.pdf.signature;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Key / value pair whose two parts are both serializable, so the pair itself can be stored.
 */
public class SIGNificantDataPair<K extends Serializable, V extends Serializable> implements Map.Entry<K, V>, Serializable
{
    /**
     * Fixed so that stored pairs still read back while the written form stays key then value.
     */
    private static final long serialVersionUID = -1140820482186010753L;
    private K mKey;
    private V mValue;

    public SIGNificantDataPair(K key, V value)
    {
        this.mKey = key;
        this.mValue = value;
    }

    @Override
    public K getKey()
    {
        return mKey;
    }

    /**
     * Unlike setValue, this returns the new key, not the previous one.
     */
    public K setKey(K key)
    {
        this.mKey = key;
        return key;
    }

    @Override
    public V getValue()
    {
        return mValue;
    }

    @Override
    public V setValue(V value)
    {
        // Returns the replaced value, as Map.Entry.setValue specifies.
        V previous = this.mValue;
        this.mValue = value;
        return previous;
    }

    @Override
    public boolean equals(Object object)
    {
        try
        {
            // The cast is unchecked. A non-pair argument throws ClassCastException, and null
            // throws NullPointerException on the field access. Both land in the catch, which falls
            // back to identity equality.
            SIGNificantDataPair<K, V> objectPair = (SIGNificantDataPair<K, V>) object;
            boolean keyEqual = false;
            // A null key on either side counts as unequal, so a pair with a null key or value
            // never equals anything.
            if (objectPair.mKey != null && mKey != null)
            {
                // Parts that equals would accept but whose classes differ are rejected; for
                // example, an ArrayList and a LinkedList holding the same elements.
                if (objectPair.mKey.getClass() == mKey.getClass())
                {
                    if (objectPair.mKey.equals(mKey))
                    {
                        keyEqual = true;
                    }
                }
            }

            boolean valueEqual = false;
            if (objectPair.mValue  != null && mValue != null)
            {
                if (objectPair.mValue.getClass() == mValue.getClass())
                {
                    if (objectPair.mValue.equals(mValue))
                    {
                        valueEqual = true;
                    }
                }
            }

            if (!keyEqual || !valueEqual)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return super.equals(object);
        }
    }

    @Override
    public int hashCode()
    {
        // Null parts add 0. Example: a key hash of 3 and a value hash of 5 give 3^5 = 6.
        return (mKey == null ? 0 : mKey.hashCode()) ^ (mValue == null ? 0 : mValue.hashCode());
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        text.append("SIGNificantDataPair<");
        text.append(mKey != null ? mKey.getClass().toString() : "?");
        text.append(", ");
        text.append(mValue != null ? mValue.getClass().toString() : "?");
        text.append("> ... Key: ");
        text.append(mKey != null ? mKey.toString() : "null");
        text.append(" | Value: ");
        text.append(mValue != null ? mValue.toString() : "null");

        return text.toString();
    }

    /**
     * Reads in the order writeObject writes, key then value. The casts to K and V are unchecked.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        mKey = (K) in.readObject();
        mValue = (V) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.writeObject(mKey);
        out.writeObject(mValue);
    }
}
