package fm.icelink;

import fm.ArrayListExtensions;

import java.util.ArrayList;

/**
 * Local addresses arguments.
 */
public class LinkLocalAddressesArgs extends BaseLinkArgs
{
    private ArrayList<String> __localAddresses = new ArrayList<String>();

    /**
     * Finds the index of an address matching the given address.
     *
     * @param localAddress The address to match.
     * @return The index of the first matching local address, or -1 if none matches.
     */
    public int findLocalAddressIndex(String localAddress)
    {
        for (int i = 0; i < ArrayListExtensions.getCount(__localAddresses); i++) {
            String currentAddress = ArrayListExtensions.getItem(__localAddresses).get(i);

            // A null-aware match: a null argument finds the first null entry, and anything else is
            // compared with equals.
            if (currentAddress == null ? currentAddress == localAddress : currentAddress.equals(localAddress)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Gets the local addresses.
     *
     * @return A copy of the local addresses.
     */
    public String[] getLocalAddresses() {
        // toArray makes a new array on each call, so editing the result leaves the stored list
        // unchanged.
        return __localAddresses.toArray(new String[0]);
    }

    private LinkLocalAddressesArgs()
    {

    }

    /**
     * Instantiates a new <see cref="LinkLocalAddressesArgs"/>.
     *
     * @param localAddresses An array containing local addresses.
     */
    public LinkLocalAddressesArgs(String[] localAddresses) {
        this();
        setLocalAddresses(localAddresses);
    }

    /**
     * Remove a local address.
     *
     * @param index The index of the address to remove.
     * @return True if removed, otherwise false.
     */
    public boolean removeLocalAddress(int index)
    {
        // Check if in range
        if (index < 0 || index >= ArrayListExtensions.getCount(__localAddresses))
        {
            return false;
        }

        // Remove item
        ArrayListExtensions.removeAt(__localAddresses, index);

        return true;
    }

    /**
     * Set the LocalAddresses property.
     *
     * @param value An array of addresses.
     */
    public void setLocalAddresses(String[] value)
    {
        // The list is replaced with a new one, not edited in place, so arrays returned earlier are
        // unaffected.
        ArrayList<String> list = new ArrayList<String>();
        ArrayListExtensions.addRange(list, value);
        __localAddresses = list;
    }

    /**
     * Swap two local addresses.
     *
     * @param index1 The index of the first address.
     * @param index2 The index of the second address.
     * @return True if swapped, otherwise false.
     */
    public boolean swapLocalAddresses(int index1, int index2)
    {
        // Check if in range
        if (index1 < 0 || index1 >= ArrayListExtensions.getCount(__localAddresses) ||
            index2 < 0 || index2 >= ArrayListExtensions.getCount(__localAddresses))
        {
            return false;
        }

        String swappedAddress = ArrayListExtensions.getItem(__localAddresses).get(index1);
        ArrayListExtensions.getItem(__localAddresses).set(index1, ArrayListExtensions.getItem(__localAddresses).get(index2));
        ArrayListExtensions.getItem(__localAddresses).set(index2, swappedAddress);

        return true;
    }
}
