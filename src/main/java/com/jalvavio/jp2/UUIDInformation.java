package com.jalvavio.jp2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
* A class encapsulating an array of UUIDs and a URL to locate the
* UUID data.  This is part of the 'uuid info' JP2 box.
* It is used to write UUID data for encoding, and it is also
* used to return UUID data for a decoded JP2 file.
*
*/
public class UUIDInformation {

	private ArrayList idList;
	private URL informationURL;

	/**
	* Add a UUID identification.  A UUID must be a byte array of length 16.
	* Each UUID value from 0..15 is a unsigned byte (0..255).
	*/
	public void addUUID(byte[] uuid) {
		// The list is created on the first add; until then getUUIDArrayList returns null.
		if (idList == null) {
			idList = new ArrayList();
		}
		Byte[] b = new Byte[16]; /* unsigned bytes 0..255 */
		// Only the first 16 bytes are copied; longer input is cut off.
		for (int i = 0; (i < uuid.length) && (i < 16); i++) {
			// Byte holds signed values, so an unsigned 255 is stored and returned as -1.
			b[i] = new Byte(uuid[i]);
		}
		idList.add(b);
	}

	/**
	* Get the list of UUIDs. as a ArrayList of UUIDs.
	* Each id in the list is an array of Byte objects.
	* Each UUID value from 0..15 is a unsigned byte (0..255).
	*/
	public ArrayList getUUIDArrayList() {
		return idList;
	}

	/**
	* Get the list of UUIDs.
	* The returned two-dimensional byte array is organized for [uuid#][byte#].
	* There are sixteen bytes per UUID.
	* Each UUID value from 0..15 is a unsigned byte (0..255).
	*/
	public byte[][] getUUIDs() {
		// Each row always has 16 bytes, whatever the length of the input; empty before any add.
		if (idList == null) return new byte[0][];
		byte[][] uuids = new byte[idList.size()][16];
		for (int i = 0; i < idList.size(); i++) {
			Byte[] b = (Byte[])idList.get(i);
			for(int j = 0; j < b.length; j++) {
				if (b[j] != null) uuids[i][j] = b[j].byteValue();
			}
		}
		return uuids;
	}

	/**
	* This sets the metadata content URL.
	*/
	public void setURL(String url) throws MalformedURLException {
		informationURL = new URL(url);
	}

	/**
	* This sets the metadata content URL.
	*/
	public void setURL(URL informationURL) {
		this.informationURL = informationURL;
	}

	/**
	* This gets the metadata content URL.
	*/
	public URL getURL() {
		return informationURL;
	}
	
}
