package com.jalvavio.jp2;

/**
* A class encapsulating a UUID and its data.  This is the 'uuid' JP2 box.
* It is used to write UUID data for encoding, and it is also
* used to return UUID data for a decoded JP2 file.
*
*/
public class UUIDData {

	private byte[] id;
	private byte[] data;

	/**
	* Constructor.
	* @param id the UUID, 16 bytes
	* @param data the data belonging to the UUID
	*/
	public UUIDData(byte[] id, byte[] data) {
		this.id = id;
		this.data = data;
	}

	/**
	* Returns the UUID.
	*/
	public byte[] getID() {
		return id;
	}

	/**
	* Returns the data belonging to the UUID.
	*/
	public byte[] getData() {
		return data;
	}
}
