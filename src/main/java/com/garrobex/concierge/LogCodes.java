package com.garrobex.concierge;

/**
 * Reference for each possible concierge log event.
 *
 */
class LogCodes {

	/** Indicates Concierge failed the fingerprint check of BlackBerry Services */
	public static final int BLACKBERRY_SERVICES_IS_NOT_AUTHENTIC = 1;

	/** Indicates Concierge determined BlackBerry Services is not installed */
	public static final int BLACKBERRY_SERVICES_IS_NOT_INSTALLED = 2;

	/** Indicates Concierge determined BlackBerry Services is user disabled */
	public static final int BLACKBERRY_SERVICES_IS_USER_DISABLED = 3;

	/** Indicates Concierge failed the fingerprint check of a required infrastructure APK */
	public static final int REQUIRED_INFRASTRUCTURE_APK_IS_NOT_AUTHENTIC = 4;

	/** Indicates Concierge determined a required infrastructure APK is not installed */
	public static final int REQUIRED_INFRASTRUCTURE_APK_IS_NOT_INSTALLED = 5;

	/** Indicates Concierge determined a required infrastructure APK is user disabled */
	public static final int REQUIRED_INFRASTRUCTURE_APK_IS_USER_DISABLED = 6;

	/** Indicates Concierge could not find a module */
	public static final int MODULE_NOT_FOUND = 7;

	/** Indicates Concierge determined a required infrastructure APK is not found, not authentic or user disabled */
	public static final int REQUIRED_INFRASTRUCTURE_APK_NOT_FOUND_NOT_AUTHENTIC_OR_USER_DISABLED = 8;

	/** Indicates Concierge determined a module version is not adequate */
	public static final int MODULE_VERSION_NOT_ADEQUATE = 9;

	/** Indicates Concierge determined the requested APK is not installed */
	public static final int REQUESTED_PACKAGE_NOT_FOUND = 10;

	/** Indicates Concierge failed to read the signature certificate of an APK */
	public static final int FAILED_TO_READ_APK_SIGNATURE_CERTIFICATE = 11;
	
	/**
	 * Each code is a distinct int from 1 to 13, so a logged value identifies exactly one event. A
	 * new event takes the next unused value.
	 */
	public static final int BBCI_IS_SIGNED_WITH_BBAS_DEVELOPER_CERTIFICATE_ALLOWING_IGNORE = 12;
	/**
	 * Counterpart of the code above for a package other than BBCI: a developer-certificate
	 * signature under which the check may be ignored.
	 */
	public static final int PACKAGE_IS_SIGNED_WITH_BBAS_DEVELOPER_CERTIFICATE_ALLOWING_IGNORE = 13;
}
