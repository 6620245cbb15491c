package com.jalvavio.jp2;

/**
 * Interface used for custom loading of the JP2 native library. By creating
 * your own JP2LibraryLoader implementing this interface, you can customize 
 * the loading of the JP2 native library. When the JP2ImageEncoder is
 * instantiated with an instance of your implementation, its loadLibrary
 * function will be called.
 *
 */
public interface JP2LibraryLoaderInterface 
{
	/**
	 * This function is called by the JP2ImageEncoder when it is
	 * instantiated, with the base name of the native library to load.
	 */
	public boolean loadLibrary(String libName);
}
