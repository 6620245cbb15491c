package com.jalvavio.jp2;

/**
* This class encapsulates metadata from a JP2 file.
* 
*/
public class JP2MetaData {

	String[] xml; 
	byte[][] iptc;
	byte[][] ip;
	UUIDData[] uuidData;
	UUIDInformation[] uuidInformation;

	/**
	* Constructor.
	*/
	protected JP2MetaData(String[] xml, byte[][] iptc, byte[][] ip, UUIDData[] uuidData, UUIDInformation[] uuidInformation) {
		// References are kept as given; toString expects none of them to be null.
		this.xml = xml;
		this.ip = ip;
		this.iptc = iptc;
		this.uuidData = uuidData;
		this.uuidInformation = uuidInformation;
	}

	/**
	* Returns the metadata XML strings.
	*/
	public String[] getXML() {
		return xml;
	}

	/**
	* Returns the metadata IP binary data.
	*/
	public byte[][] getIP() {
		return ip;
	}

	/**
	* Returns the metadata IPTC binary data.
	*/
	public byte[][] getIPTC() {
		return iptc;
	}

	/**
	* Returns the metadata UUID data.
	*/
	public UUIDData[] getUUIDData() {
		return uuidData;
	}

	/**
	* Returns the metadata UUID Information data.
	*/
	public UUIDInformation[] getUUIDInformation() {
		return uuidInformation;
	}

	private static final char[] hexLine= {'0', '1', '2', '3', '4', '5', '6',
                                      '7', '8', '9', 'a', 'b', 'c', 'd',
                                      'e', 'f' };

	/*
	 * format a byte as two hexadecimal digits followed by a space
	 */
	private static String printHex(byte b)
	{
		int mostSig;
		int leastSig;

		// The mask after the shift undoes sign extension of the byte: (byte)0xA5 is -91, -91 >> 4
		// is -6, and -6 & 0x0F is 10, so the result is "a5 ".
		leastSig = b & 0x0F;
		mostSig  = (b >> 4) & 0x0F;

		return "" + hexLine[mostSig] + "" + hexLine[leastSig] + " ";
	}

	/**
	* This function returns a log string for this class.
	*/
	@Override
	public String toString() {
		// Builds a hex dump of each metadata kind. Every array, every UUIDData ID and data array,
		// and every UUIDInformation must be non-null, or this throws NullPointerException.
		String str = "";

		// for debugging purposes, display metadata Iprop
		byte[][] metadata;
		metadata = getIP();
		str += "Number of IP data: " + metadata.length + "\n";
		for (int i = 0; i < metadata.length; i++) {
			str += "IP #" + i + ": ";
			for (int j = 0; j < metadata[i].length; j++) {
				str += printHex(metadata[i][j]);
			}
			str += "\n";
		}

		// for debugging purposes, display metadata IPTC
		metadata = getIPTC();
		str += "Number of IPTC data: " + metadata.length + "\n";
		for (int i = 0; i < metadata.length; i++) {
			str += "IPTC #" + i + ": ";
			for (int j = 0; j < metadata[i].length; j++) {
				str += printHex(metadata[i][j]);
			}
			str += "\n";
		}

		// for debugging purposes, display metadata XML
		String[] metadataStr;
		metadataStr = getXML();
		str += "Number of XML data: " + metadataStr.length + "\n";
		for (int i = 0; i < metadataStr.length; i++) {
			str += "XML #" + i + ": " + metadataStr[i] + "\n";
		}

		// for debugging purposes, display metadata UUID
		UUIDData[] uuidData;
		uuidData = getUUIDData();
		str += "Number of UUID data: " + uuidData.length + "\n";
		for (int i = 0; i < uuidData.length; i++) {
			str += "UUID #" + i + " Id: ";
			for (int j = 0; j < uuidData[i].getID().length; j++) {
				str += printHex(uuidData[i].getID()[j]);
			}
			str += "\n";
		}
		// Data is listed in a second pass after all IDs, so entry i's ID and data lines are not
		// adjacent.
		for (int i = 0; i < uuidData.length; i++) {
			str += "UUID #" + i + " Data: ";
			for (int j = 0; j < uuidData[i].getData().length; j++) {
				str += printHex(uuidData[i].getData()[j]);
			}
			str += "\n";
		}

		// for debugging purposes, display metadata UUID information
		UUIDInformation[] uuidInfo = getUUIDInformation();
		str += "Number of UUID Info data: " + uuidInfo.length + "\n";
		for (int i = 0; i < uuidInfo.length; i++) {
			str += "UUID Info #" + i + ": Number of UUIDs: " + uuidInfo[i].getUUIDs().length + "\n";
			for (int j = 0; j < uuidInfo[i].getUUIDs().length; j++) {
				str += "UUID Info #" + i + ": UUID #" + j + ": ";
				for (int k = 0; k < uuidInfo[i].getUUIDs()[j].length; k++) {
					str += printHex(uuidInfo[i].getUUIDs()[j][k]);
				}
				str += "\n";
			}
			str += "UUID Info #" + i + ": URL: " + uuidInfo[i].getURL() + "\n";
		}
		return str;
	}
}
