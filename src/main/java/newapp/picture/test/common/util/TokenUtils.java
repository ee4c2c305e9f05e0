package newapp.picture.test.common.util;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Wire encoding of the chat server's enter token.
 */
public class TokenUtils {

	/** Base64 (no line breaks) of the UTF-8 bytes; the chat server decodes it. */
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
