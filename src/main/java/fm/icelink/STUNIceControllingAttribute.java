package fm.icelink;

import fm.BitAssistant;
import fm.LongExtensions;

/** @hide 
* An ICE-CONTROLLING attribute.
*/
 class STUNIceControllingAttribute extends STUNAttribute {

  /** @hide 
  * Creates an ICE-CONTROLLING attribute from value bytes.
  * @param valueBytes The value bytes.
  * @return An ICE-CONTROLLING attribute.
  */
  public static STUNIceControllingAttribute fromValueBytes(final byte[] valueBytes) {
    STUNIceControllingAttribute attribute = new STUNIceControllingAttribute();
    // Reads the first eight bytes in network (big-endian) order as the tie-breaker; any shorter
    // value cannot fill the long.
    attribute.setValue(BitAssistant.toLongNetwork(valueBytes, 0));
    return attribute;
  }

  private long _value;
  /** @hide 
  * Gets the ICE-CONTROLLING attribute value.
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
  * Sets the ICE-CONTROLLING attribute value.
  * @param value ICE-CONTROLLING attribute value.
  */
  public void setValue(final long value) {
    _value = value;
  }

  /** @hide 
  * Creates an ICE-CONTROLLING attribute.
  */
  private STUNIceControllingAttribute() {
  }

  /** @hide 
  * Creates an ICE-CONTROLLING attribute.
  * @param value ICE-CONTROLLING attribute value.
  */
  public STUNIceControllingAttribute(final long value) {
    setValue(value);
  }

  /** @hide 
  * Returns a String that represents the current Object.
  * @return A String that represents the current Object. 
  */
  public String toString() {
    // The value prints as a signed long, so tie-breakers with the top bit set show as negative
    // numbers.
    return fm.StringExtensions.format("ICE-CONTROLLING {0}", LongExtensions.toString(getValue()));
  }

}
