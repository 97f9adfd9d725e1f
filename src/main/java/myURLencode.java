import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class myURLencode {

	// Encode a device name or the password for the form posted to the server (application/x-www-form-urlencoded, UTF-8)

	public static String encode(String s) {
		// Spaces become "+" and "&" becomes %26, so a name such as "Bob & Co laptop" cannot split
		// the form fields.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
