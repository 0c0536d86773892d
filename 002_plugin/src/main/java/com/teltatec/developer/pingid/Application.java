package com.teltatec.developer.pingid;

/**
 * The application that PingID names to the user when it asks for the second factor (sent as the
 * service provider name).
 */
public class Application {

	private final String name;

	public Application(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
