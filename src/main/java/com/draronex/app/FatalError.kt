/*
 * IOException subtype that DriveUploadStream throws once its upload session has expired.
 */
package com.draronex.app

import java.io.IOException

class FatalError(msg: String) : IOException(msg)
