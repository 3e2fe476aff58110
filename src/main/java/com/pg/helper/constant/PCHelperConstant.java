package com.pg.helper.constant;

/**
 * Settings read from system properties at each call.
 */
public class PCHelperConstant {

	private PCHelperConstant() {
	}

	/**
	 * Gets the User-Agent decoration, the system property odb.decoration.value.
	 *
	 * @return the decoration value, empty when unset
	 */
	public static String getODBDecorationValue() {
		return System.getProperty("odb.decoration.value", "");
	}

	/**
	 * Gets the Graph service root, the system property graph.service.root.
	 *
	 * @return the service root, https://graph.microsoft.com/v1.0 when unset
	 */
	public static String getGraphServiceRoot() {
		return System.getProperty("graph.service.root", "https://graph.microsoft.com/v1.0");
	}

}
