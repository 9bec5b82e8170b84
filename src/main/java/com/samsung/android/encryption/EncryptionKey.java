/*
 * Supplies a key string through a static getter returning a constant.
 */
package com.samsung.android.encryption;

public class EncryptionKey
{
	  public static final String getkey() {
	    return "REPLACE_WITH_KEY";
	  }
}
