/*
 * Three-valued flag in which Default stands apart from True and False.
 */
package com.evberel.sdk;

public enum EvberelBoolean
{
	Default, True, False;
}
