/*
 * Declares one enum constant, STOP, and no other policy values.
 */
package com.oblalin.island.util

enum class UriPolicy {
    STOP
}
