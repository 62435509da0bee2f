package fm.icelink;

import fm.BitAssistant;
import fm.LongExtensions;

/** @hide 
* An ICE-CONTROLLED attribute.
*/
 class STUNIceControlledAttribute extends STUNAttribute {

  /** @hide 
  * Creates an ICE-CONTROLLED attribute from value bytes.
  * @param valueBytes The value bytes.
  * @return An ICE-CONTROLLED attribute.
  */
  public static STUNIceControlledAttribute fromValueBytes(final byte[] valueBytes) {
    STUNIceControlledAttribute attribute = new STUNIceControlledAttribute();
    // Reads the first eight bytes in network (big-endian) order as the tie-breaker; any shorter
    // value cannot fill the long.
    attribute.setValue(BitAssistant.toLongNetwork(valueBytes, 0));
    return attribute;
  }

  private long _value;
  /** @hide 
  * Gets the ICE-CONTROLLED attribute value.
  */
  public long getValue() {
    return _value;
  }
  /** @hide 
  * Gets the value as value bytes.
  */
  byte[] getValueBytes() {
    // Writes the long back in network order, so it round-trips with the reader above: 1 becomes
    // seven zero bytes then 0x01.
    return BitAssistant.getLongBytesNetwork(getValue());
  }

  /** @hide 
  * Sets the ICE-CONTROLLED attribute value.
  * @param value ICE-CONTROLLED attribute value.
  */
  public void setValue(final long value) {
    _value = value;
  }

  /** @hide 
  * Creates an ICE-CONTROLLED attribute.
  */
  private STUNIceControlledAttribute() {
  }

  /** @hide 
  * Creates an ICE-CONTROLLED attribute.
  * @param value ICE-CONTROLLED attribute value.
  */
  public STUNIceControlledAttribute(final long value) {
    setValue(value);
  }

  /** @hide 
  * Returns a String that represents the current Object.
  * @return A String that represents the current Object. 
  */
  public String toString() {
    // The value prints as a signed long, so tie-breakers with the top bit set show as negative
    // numbers.
    return fm.StringExtensions.format("ICE-CONTROLLED {0}", LongExtensions.toString(getValue()));
  }

}
