package com.zallebex.extensionsframe8.adaptivecache;

/**
 * A hole written by the bufferer in the current area; the bufferer only keeps a list of them.
 */
class CacheSpanPackage
{
}
