package fm.icelink;

/** @hide 
* An DONT-FRAGMENT attribute.
*/
 class STUNDontFragmentAttribute extends STUNAttribute {

  /** @hide 
  * Creates an DONT-FRAGMENT attribute from value bytes.
  * @param valueBytes The value bytes.
  * @return An DONT-FRAGMENT attribute.
  */
  public static STUNDontFragmentAttribute fromValueBytes(final byte[] valueBytes) {
    // This attribute carries no value, so any value bytes passed in, including empty ones, are
    // ignored.
    STUNDontFragmentAttribute attribute = new STUNDontFragmentAttribute();
    return attribute;
  }

  /** @hide 
  * Gets the value as value bytes.
  */
  byte[] getValueBytes() {
    // A new empty array is returned on each call, so the encoded attribute always has a
    // zero-length value.
    return new byte[0];
  }

  /** @hide 
  * Creates an DONT-FRAGMENT attribute.
  */
  public STUNDontFragmentAttribute() {
  }

  /** @hide 
  * Returns a String that represents the current Object.
  * @return A String that represents the current Object. 
  */
   public String toString() {
    // The text has no placeholders, so formatting with an empty argument list returns it
    // unchanged.
    return fm.StringExtensions.format("DONT-FRAGMENT", new Object[] {});
  }

}
