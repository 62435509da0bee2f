package fm.icelink;

import fm.ArrayExtensions;
import fm.IntegerExtensions;

/** @hide 
* A DATA attribute.
*/
 class STUNDataAttribute extends STUNAttribute {

  /** @hide 
  * Creates a DATA attribute from value bytes.
  * @param valueBytes The value bytes.
  * @return A DATA attribute.
  */
  public static STUNDataAttribute fromValueBytes(final byte[] valueBytes) {
    STUNDataAttribute attribute = new STUNDataAttribute();
    // The value bytes are kept as given, without a copy, so later changes to that array show
    // through this attribute.
    attribute.setData(valueBytes);
    return attribute;
  }

  private byte[] _data;
  /** @hide 
  * Gets the data.
  */
  public byte[] getData() {
    return _data;
  }
  /** @hide 
  * Gets the data as value bytes.
  */
  byte[] getValueBytes() {
    // The payload is written out as is; an empty or null data array gives an empty or null value.
    return getData();
  }

  /** @hide 
  * Sets the data.
  * @param value Data.
  */
  public void setData(final byte[] value) {
    _data = value;
  }

  /** @hide 
  * Creates a DATA attribute.
  */
  private STUNDataAttribute() {
  }

  /** @hide 
  * Creates a DATA attribute.
  * @param data Data.
  */
  public STUNDataAttribute(final byte[] data) {
    setData(data);
  }

  /** @hide 
  * Returns a String that represents the current Object.
  * @return A String that represents the current Object. 
  */
  public String toString() {
    // The length is read through a helper rather than the array field, so a null payload still
    // yields a count.
    int length = ArrayExtensions.getLength(this.getData());
    return fm.StringExtensions.format("DATA ({0} bytes)", IntegerExtensions.toString(length));
  }

}
