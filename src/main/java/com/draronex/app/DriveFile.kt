package com.draronex.app

// 드라이브 파일 목록의 한 항목.
class DriveFile(
    val id: String,
    val name: String,
    val mime: String,
    val created: String,
    val size: Long,
) {
    /**
     * Matches the MIME type findOrCreateFolder uses when creating folders.
     */
    val isFolder get() = mime == Drive.FOLDER_MIME
}
