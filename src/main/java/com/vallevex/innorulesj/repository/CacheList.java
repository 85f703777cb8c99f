/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.vallevex.innorulesj.repository;

class CacheList {
}
