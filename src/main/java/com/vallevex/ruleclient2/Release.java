package com.vallevex.ruleclient2;

/**
 * Provides a release information.
 * 
 */
public class Release {
    
	private static final String prodTitle = "Rule Client Library for Java";
	private static final String prodVersion = "1.0.0.4-alpha";
	private static final String mainClass = Release.class.getName();
	private static final String release = prodTitle + ", V" + prodVersion;

	/**
	 * Returns a release information.
	 * 
	 * @return release information, which includes a name of product and its
	 *         version.
	 */
	public static String getReleaseInfo() {
		return release;
	}
	

	/**
	 * Prints the release fields as manifest-style "Key: value" lines, one per field.
	 */
	public static void main(String[] args) {
		System.out.println("Product-Title: " + prodTitle);
		System.out.println("Product-Version: " + prodVersion);
		System.out.println("Main-Class: " + mainClass);
	}

}
