package com.evberel.enums;

/**
 * Which list the navigation drawer shows.
 */
public enum NavigationDrawerModes
{
    WorkstepList, SyncStateList, TemplateList, AttachmentList, TaskList
}
