/*
 * Contract for objects that take a resource monitor and a resource policy.
 */
package com.samsung.sdraw;

interface Ascii {

    void setResourceMonitor(SystemResourceMonitor monitor);

    void setResourcePolicy(SystemResourceMonitor.MainResource resource);
}
