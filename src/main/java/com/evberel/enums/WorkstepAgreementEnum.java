/*
 * Three agreement states of a workstep: unread, accepted or declined.
 */
package com.evberel.enums;

public enum WorkstepAgreementEnum
{
	Unread,
	Accepted,
	Declined	
}
