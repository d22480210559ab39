import com.torvomex.security.EncryptedNumber;
import com.torvomex.security.LemuelCube;

/**
 * Checks the core at the address in "com.torvomex.security.core", then stores each argument as an EncryptedNumber.
 */
public class Example {
	/**
	 * Prints whether or not the core is valid, then each number read back.
	 * @param args Numbers to store.
	 */
	public static void main(String[] args) {
		// Passing false reads the core only when none is held; using LemuelCube also starts its
		// background check.
		System.out.println("core valid: " + LemuelCube.updateCore(false));
		for (String arg : args) System.out.println("stored: " + new EncryptedNumber(Long.parseLong(arg)).getValue());
	}
}
