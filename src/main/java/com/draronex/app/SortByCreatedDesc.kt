/*
 * Orders pairs by their DriveFile's created value, largest first, by swapping compare arguments.
 */
package com.draronex.app

class SortByCreatedDesc<T> : Comparator<Pair<T, DriveFile>> {
    override fun compare(a: Pair<T, DriveFile>, b: Pair<T, DriveFile>): Int =
        compareValues(b.second.created, a.second.created)
}
