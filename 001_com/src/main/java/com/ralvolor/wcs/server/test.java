/*
 * Prints 2, 10 and 20, each on its own line.
 */
package com.ralvolor.wcs.server;

public class test {

	public static void main(String[] args) {
		System.out.println(2);
		System.out.println(10);
		System.out.println(20);
	}
}
